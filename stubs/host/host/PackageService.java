/*
 * Host stand-in for the platform's package service as ServiceManager serves it ("package"): per-user
 * installs. User 0 has every package installed on Robolectric's PackageManager, but those installed
 * for containers only; a container has the packages installed for it. Queries resolve through
 * Robolectric's PackageManager and keep what is installed and enabled for that user.
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PackageService extends IPackageManager.Default {
    private final Context mContext;
    private final Map<Integer, Set<String>> mInstalled = new HashMap<Integer, Set<String>>();
    private final Set<String> mContainerOnly = new HashSet<String>();
    private final Map<String, Integer> mEnabledSettings = new HashMap<String, Integer>();

    PackageService(Context context) {
        mContext = context;
    }

    public void install(int user, String packageName) {
        if (user == 0) {
            mContainerOnly.remove(packageName);
        } else {
            installed(user).add(packageName);
        }
    }

    void markContainerOnly(String packageName) {
        mContainerOnly.add(packageName);
    }

    public boolean isInstalled(String packageName, int user) {
        if (user != 0) {
            return installed(user).contains(packageName);
        }
        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return !mContainerOnly.contains(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private Set<String> installed(int user) {
        Set<String> packages = mInstalled.get(user);
        if (packages == null) {
            packages = new HashSet<String>();
            mInstalled.put(user, packages);
        }
        return packages;
    }

    @Override
    public ParceledListSlice queryIntentActivities(Intent intent, String resolvedType, long flags, int user) {
        List<ResolveInfo> kept = new ArrayList<ResolveInfo>();
        // Unlike the platform service, resolvedType and flags are ignored here. Resolution always
        // runs with flags 0 on Robolectric's PackageManager. It then keeps only entries whose
        // package is installed and not disabled for that user.
        for (ResolveInfo info : mContext.getPackageManager().queryIntentActivities(intent, 0)) {
            String packageName = info.activityInfo.packageName;
            int state = getApplicationEnabledSetting(packageName, user);
            if (isInstalled(packageName, user) && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                kept.add(info);
            }
        }
        return new ParceledListSlice<ResolveInfo>(kept);
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, long flags, int user) {
        if (!isInstalled(packageName, user)) {
            return null;
        }
        try {
            return mContext.getPackageManager().getApplicationInfo(packageName, (int) flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public int getApplicationEnabledSetting(String packageName, int user) {
        Integer state = mEnabledSettings.get(user + "/" + packageName);
        return state == null ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : state;
    }

    @Override
    public void setApplicationEnabledSetting(String packageName, int newState, int flags, int user,
            String callingPackage) {
        // Only the state is stored; flags and callingPackage are ignored. No package-changed
        // broadcast is sent, where the platform sends one.
        mEnabledSettings.put(user + "/" + packageName, newState);
    }

    @Override
    public void deletePackageAsUser(String packageName, int versionCode, IPackageDeleteObserver observer,
            int user, int flags) throws RemoteException {
        boolean removed = installed(user).remove(packageName);
        if (observer != null) {
            observer.packageDeleted(packageName, removed ? PackageManager.DELETE_SUCCEEDED
                    : PackageManager.DELETE_FAILED_INTERNAL_ERROR);
        }
    }
}
