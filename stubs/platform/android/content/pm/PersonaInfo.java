/* Stand-in for the platform's container description (android.content.pm.PersonaInfo). */
package android.content.pm;

public class PersonaInfo {
    public int id;
    public boolean isLightWeightContainer;
    public boolean needsRestart;
    public boolean isRestarting;
    public boolean shownFolderHelp;
    public int parentId;

    public PersonaInfo(int id, boolean isLightWeightContainer) {
        this.id = id;
        this.isLightWeightContainer = isLightWeightContainer;
    }

    public int getParentId() {
        return parentId;
    }
}
