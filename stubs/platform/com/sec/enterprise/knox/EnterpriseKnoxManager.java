/* Stand-in for the platform's container policy entry point (com.sec.enterprise.knox.EnterpriseKnoxManager): one container manager per container id. */
package com.sec.enterprise.knox;

import android.content.Context;

import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.HashMap;
import java.util.Map;

public class EnterpriseKnoxManager {
    private static EnterpriseKnoxManager sInstance = new EnterpriseKnoxManager();
    private final Map<Integer, KnoxContainerManager> mManagers = new HashMap<Integer, KnoxContainerManager>();

    public static EnterpriseKnoxManager getInstance() {
        return sInstance;
    }

    /** Host setter: a fresh device with no container settings. */
    public static void reset() {
        sInstance = new EnterpriseKnoxManager();
    }

    public synchronized KnoxContainerManager getKnoxContainerManager(Context context, int containerId) {
        KnoxContainerManager manager = mManagers.get(containerId);
        if (manager == null) {
            manager = new KnoxContainerManager();
            mManagers.put(containerId, manager);
        }
        return manager;
    }
}
