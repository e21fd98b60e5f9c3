/* Stand-in for the platform's per-container settings (com.sec.enterprise.knox.container.KnoxContainerManager). */
package com.sec.enterprise.knox.container;

import android.app.enterprise.ApplicationPolicy;

import com.sec.enterprise.knox.EnterpriseKnoxManager;

public class KnoxContainerManager {
    private final ContainerConfigurationPolicy mConfigurationPolicy = new ContainerConfigurationPolicy();
    private final ApplicationPolicy mApplicationPolicy = new ApplicationPolicy();
    private final RCPPolicy mRCPPolicy = new RCPPolicy();
    private KnoxConfigurationType mType;

    public static KnoxConfigurationType getConfigurationType(int containerId) {
        return EnterpriseKnoxManager.getInstance().getKnoxContainerManager(null, containerId).mType;
    }

    public void setConfigurationType(KnoxConfigurationType type) {
        mType = type;
    }

    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return mConfigurationPolicy;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return mApplicationPolicy;
    }

    public RCPPolicy getRCPPolicy() {
        return mRCPPolicy;
    }
}
