/* Stand-in for the platform's device policy binder interface with its per-container browser policy, allowed unless set otherwise. */
package android.app.enterprise;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.Set;

public interface IDevicePolicyManager {

    boolean getAllowBrowser(ComponentName admin, int userId) throws RemoteException;

    class Stub implements IDevicePolicyManager {
        private static Stub sDevice = new Stub();
        private final Set<Integer> mBrowserForbidden = new HashSet<Integer>();

        /**
         * The binder is ignored; a generated AIDL stub returns null for a null binder.
         */
        public static IDevicePolicyManager asInterface(IBinder binder) {
            return sDevice;
        }

        /** Host setter: a fresh device policy, every browser allowed. */
        public static void reset() {
            sDevice = new Stub();
        }

        public static void setAllowBrowser(int userId, boolean allow) {
            if (allow) sDevice.mBrowserForbidden.remove(userId); else sDevice.mBrowserForbidden.add(userId);
        }

        @Override
        public boolean getAllowBrowser(ComponentName admin, int userId) {
            return !mBrowserForbidden.contains(userId);
        }
    }
}
