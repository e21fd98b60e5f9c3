/*
 * Host wiring, not platform code: Robolectric's ContextImpl shadow, widened to hand out the
 * platform's stand-in services ("persona", "rcp", "enterprise_policy") from the Device. Its
 * resetter gives every test a fresh Device.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        Object service = Device.service(name);
        return service != null ? service : super.getSystemService(name);
    }

    @Resetter
    public static void reset() {
        ShadowContextImpl.reset();
        Device.reset();
    }
}
