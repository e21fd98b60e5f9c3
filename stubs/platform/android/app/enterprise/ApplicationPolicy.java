/* Stand-in for the platform's per-package application policy (android.app.enterprise.ApplicationPolicy): allowed unless set otherwise. */
package android.app.enterprise;

import java.util.HashSet;
import java.util.Set;

public class ApplicationPolicy {
    private final Set<String> mDisabled = new HashSet<String>();
    private final Set<String> mUninstallBlocked = new HashSet<String>();

    public void setApplicationStateEnabled(String packageName, boolean enabled) {
        if (enabled) mDisabled.remove(packageName); else mDisabled.add(packageName);
    }

    public boolean getApplicationStateEnabled(String packageName) {
        return !mDisabled.contains(packageName);
    }

    public void setApplicationUninstallationDisabled(String packageName) {
        mUninstallBlocked.add(packageName);
    }

    public void setApplicationUninstallationEnabled(String packageName) {
        mUninstallBlocked.remove(packageName);
    }

    public boolean getApplicationUninstallationEnabled(String packageName) {
        return !mUninstallBlocked.contains(packageName);
    }
}
