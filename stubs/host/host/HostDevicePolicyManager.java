/*
 * Host wiring, not platform code: Robolectric's DevicePolicyManager shadow, widened to answer
 * whether a package has an active device admin from the admins set active on it.
 */
package host;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class HostDevicePolicyManager extends ShadowDevicePolicyManager {

    @Implementation
    protected boolean packageHasActiveAdmins(String packageName, int userId) {
        // userId is ignored; the platform checks only that user's admins.
        for (ComponentName admin : getActiveAdmins()) {
            if (admin.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
