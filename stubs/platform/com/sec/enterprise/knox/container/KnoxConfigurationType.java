/* Stand-in for the platform's container configuration type (com.sec.enterprise.knox.container.KnoxConfigurationType). */
package com.sec.enterprise.knox.container;

public class KnoxConfigurationType {
    private boolean mUserManaged;

    public void setUserManaged(boolean userManaged) {
        mUserManaged = userManaged;
    }

    public boolean isUserManaged() {
        return mUserManaged;
    }
}
