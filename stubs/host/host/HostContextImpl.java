/*
 * Host wiring, not platform code: Robolectric's ContextImpl shadow, widened to hand out the
 * platform's stand-in services ("persona", "rcp", "enterprise_policy") from the Device, and to
 * start activities for a user as the platform does, without the new-task check of startActivity.
 * A package context for a user exists only when the package is installed for that user.
 */
package host;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
    @RealObject
    private Context realContext;

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        Object service = Device.service(name);
        return service != null ? service : super.getSystemService(name);
    }

    /**
     * The user argument is ignored; the platform starts the activity as that user.
     */
    @Implementation
    @Override
    protected void startActivityAsUser(Intent intent, Bundle options, UserHandle user) {
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
                .execStartActivity(realContext, null, null, (Activity) null, intent, -1, options);
    }

    @Implementation
    protected Context createPackageContextAsUser(String packageName, int flags, UserHandle user)
            throws PackageManager.NameNotFoundException {
        if (!Device.get().packages.isInstalled(packageName, user.getIdentifier())) {
            throw new PackageManager.NameNotFoundException(packageName);
        }
        return reflector(ContextImplReflector.class, realContext).createPackageContextAsUser(packageName, flags, user);
    }

    @ForType(className = CLASS_NAME)
    interface ContextImplReflector {
        @Direct
        Context createPackageContextAsUser(String packageName, int flags, UserHandle user)
                throws PackageManager.NameNotFoundException;
    }
}
