/* Stand-in for the platform's cross-user data policy (com.sec.enterprise.knox.container.RCPPolicy): moving apps in is allowed unless set otherwise. */
package com.sec.enterprise.knox.container;

public class RCPPolicy {
    private boolean mMoveAppsAllowed = true;

    public void allowMoveAppsToContainer(boolean allow) {
        mMoveAppsAllowed = allow;
    }

    public boolean isMoveAppsToContainerAllowed() {
        return mMoveAppsAllowed;
    }
}
