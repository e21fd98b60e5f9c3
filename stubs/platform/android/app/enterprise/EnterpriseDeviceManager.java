/* Stand-in for the platform's device policy service (android.app.enterprise.EnterpriseDeviceManager, service "enterprise_policy"). */
package android.app.enterprise;

public class EnterpriseDeviceManager {
    private final ApplicationPolicy mApplicationPolicy = new ApplicationPolicy();

    public ApplicationPolicy getApplicationPolicy() {
        return mApplicationPolicy;
    }
}
