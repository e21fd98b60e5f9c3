/* Stand-in for the platform's container configuration policy (com.sec.enterprise.knox.container.ContainerConfigurationPolicy). */
package com.sec.enterprise.knox.container;

public class ContainerConfigurationPolicy {
    private boolean mEnforceAuth;

    public void enforceAuthForContainer(boolean enforce) {
        mEnforceAuth = enforce;
    }

    public boolean getEnforceAuthForContainer() {
        return mEnforceAuth;
    }
}
