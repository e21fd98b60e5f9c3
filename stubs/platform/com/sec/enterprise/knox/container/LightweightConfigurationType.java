/* Stand-in for the platform's folder-container configuration type (com.sec.enterprise.knox.container.LightweightConfigurationType). */
package com.sec.enterprise.knox.container;

public class LightweightConfigurationType extends KnoxConfigurationType {
    private String mFolderHeaderTitle;
    private String mFolderHeaderIcon;

    public void setFolderHeaderTitle(String title) {
        mFolderHeaderTitle = title;
    }

    public String getFolderHeaderTitle() {
        return mFolderHeaderTitle;
    }

    public void setFolderHeaderIcon(String iconPath) {
        mFolderHeaderIcon = iconPath;
    }

    public String getFolderHeaderIcon() {
        return mFolderHeaderIcon;
    }
}
