/*
 * Stand-in for the platform's container service (android.os.PersonaManager, system service
 * "persona"). It keeps the device's containers, each with its state, changed name and kiosk flag,
 * and tells the registered observers of every state change. Version and add-to-personal answers
 * are the stand-in's settings.
 */
package android.os;

import android.content.Context;
import android.content.pm.AbstractPersonaObserver;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersonaManager {

    public enum KnoxContainerVersion {
        KNOX_CONTAINER_VERSION_NONE,
        KNOX_CONTAINER_VERSION_2_3_0,
        KNOX_CONTAINER_VERSION_2_4_0,
        KNOX_CONTAINER_VERSION_2_5_0
    }

    private static KnoxContainerVersion sVersion = KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_5_0;
    private static Set<String> sAddableToPersonal = new HashSet<String>();

    private final Context mContext;
    private final Map<Integer, PersonaInfo> mPersonas = new LinkedHashMap<Integer, PersonaInfo>();
    private final Map<Integer, PersonaState> mStates = new LinkedHashMap<Integer, PersonaState>();
    private final Map<Integer, String> mChangedNames = new LinkedHashMap<Integer, String>();
    private final Set<Integer> mKiosk = new HashSet<Integer>();
    private final List<AbstractPersonaObserver> mObservers = new ArrayList<AbstractPersonaObserver>();
    private final List<String> mNonSecureApps = new ArrayList<String>();

    public class StateManager {
        private final int mId;

        StateManager(int id) {
            mId = id;
        }

        public boolean inState(PersonaState state) {
            return state == mStates.get(mId);
        }
    }

    public PersonaManager(Context context) {
        mContext = context;
    }

    /** Host setter: the device gains a container in the given state. */
    public void addPersona(PersonaInfo info, PersonaState state) {
        mPersonas.put(info.id, info);
        mStates.put(info.id, state);
    }

    /** Host setter: the container's state changes and its observers are told. */
    public void setState(int id, PersonaState state) {
        PersonaState previous = mStates.put(id, state);
        for (AbstractPersonaObserver observer : new ArrayList<AbstractPersonaObserver>(mObservers)) {
            if (observer.containerId == id) {
                observer.onStateChange(state, previous);
            }
        }
    }

    public void setKnoxNameChanged(int id, String name) {
        mChangedNames.put(id, name);
    }

    public void setKioskModeEnabled(int id, boolean enabled) {
        if (enabled) mKiosk.add(id); else mKiosk.remove(id);
    }

    public static void setKnoxContainerVersion(KnoxContainerVersion version) {
        sVersion = version;
    }

    public static void setPossibleAddToPersonal(Set<String> packages) {
        sAddableToPersonal = packages;
    }

    public List<String> getNonSecureAppList() {
        return mNonSecureApps;
    }

    public void registerObserver(AbstractPersonaObserver observer) {
        mObservers.add(observer);
    }

    public void unregisterObserver(AbstractPersonaObserver observer) {
        mObservers.remove(observer);
    }

    public List<PersonaInfo> getPersonas() {
        return new ArrayList<PersonaInfo>(mPersonas.values());
    }

    public int[] getPersonaIds() {
        int[] ids = new int[mPersonas.size()];
        int i = 0;
        for (int id : mPersonas.keySet()) ids[i++] = id;
        return ids;
    }

    public PersonaInfo getPersonaInfo(int id) {
        return mPersonas.get(id);
    }

    public boolean exists(int id) {
        return mPersonas.containsKey(id);
    }

    public StateManager getStateManager(int id) {
        return new StateManager(id);
    }

    public String getKnoxNameChangedAsUser(int id) {
        return mChangedNames.get(id);
    }

    public void lockPersona(int id) {
        setState(id, PersonaState.LOCKED);
    }

    /** Stands for the user unlocking the container at its keyguard. */
    public void showKeyguard(int id, int flags) {
        setState(id, PersonaState.ACTIVE);
    }

    public boolean isKioskModeEnabled(int id) {
        return mKiosk.contains(id);
    }

    public static boolean isKioskModeEnabled(Context context) {
        return !((PersonaManager) context.getSystemService("persona")).mKiosk.isEmpty();
    }

    public void addPackageToNonSecureAppList(String packageName) {
        mNonSecureApps.add(packageName);
    }

    public Drawable getCustomBadgedIconifRequired(Context context, Drawable icon, String type,
            UserHandle user, int flags) {
        return context.getPackageManager().getUserBadgedIcon(icon, user);
    }

    public static boolean isPossibleAddToPersonal(String packageName) {
        return sAddableToPersonal.contains(packageName);
    }

    public static KnoxContainerVersion getKnoxContainerVersion() {
        return sVersion;
    }
}
