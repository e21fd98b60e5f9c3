/*
 * Host wiring, not platform code: the device that the app runs on, played by the tests and the
 * start. It holds the platform stand-ins and the container agent, and gives the plain setters that
 * set up containers, installs and badges.
 */
package host;

import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.IDevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.os.PersonaManager;
import android.os.RCPManager;
import android.os.SystemProperties;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.container.LightweightConfigurationType;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    private static Device sDevice;

    public final Application app = RuntimeEnvironment.getApplication();
    public PersonaManager persona = new PersonaManager(app);
    public final RCPManager rcp = new RCPManager(app);
    public final EnterpriseDeviceManager edm = new EnterpriseDeviceManager();
    public final PackageService packages = new PackageService(app);
    public final BadgeProvider badges = new BadgeProvider();

    /**
     * The container agent: installs the packages that the chooser asks for, then tells it. It may
     * act across users; Robolectric hears a send only where its permission is the receiver's.
     */
    final BroadcastReceiver containerAgent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int user = intent.getIntExtra("userid", -1);
            @SuppressWarnings("unchecked")
            List<List<String>> apps = (List<List<String>>) intent.getSerializableExtra("packages");
            for (List<String> app : apps) {
                packages.install(user, app.get(0));
            }
            context.sendBroadcast(new Intent("com.sec.knox.action.APP_INSTALLED"),
                    "android.permission.INTERACT_ACROSS_USERS");
        }
    };

    private Device() {
        ShadowServiceManager.addBinderService("package", IPackageManager.class, packages);
        app.registerReceiver(containerAgent, new IntentFilter("knox.lwc.action.INSTALL_APK"),
                Context.RECEIVER_EXPORTED);
    }

    /** The device of this test: each test has its own application, and a fresh device. */
    public static synchronized Device get() {
        if (sDevice == null || sDevice.app != RuntimeEnvironment.getApplication()) {
            reset();
            sDevice = new Device();
        }
        return sDevice;
    }

    static Object service(String name) {
        switch (name) {
            case "persona": return get().persona;
            case "rcp": return get().rcp;
            case "enterprise_policy": return get().edm;
            default: return null;
        }
    }

    /** A container user with its name, kind (folder or full) and state. */
    public KnoxContainerManager addContainer(int id, String name, boolean folder, PersonaState state) {
        shadowOf(app.getSystemService(android.os.UserManager.class)).addUser(id, name, 0);
        persona.addPersona(new PersonaInfo(id, folder), state);
        KnoxContainerManager manager = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(app, id);
        manager.setConfigurationType(folder ? new LightweightConfigurationType() : new KnoxConfigurationType());
        ShadowContentResolver.registerProviderInternal(id + "@com.sec.badge", badges);
        return manager;
    }

    /**
     * Installs a package with one launcher activity, PACKAGE.Main, labelled LABEL, for each user
     * given; without user 0 it is a container-only package.
     */
    public ComponentName installApp(String packageName, String label, boolean system, int... users) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = packageName;
        appInfo.nonLocalizedLabel = label;
        appInfo.icon = android.R.drawable.sym_def_app_icon;
        appInfo.flags = ApplicationInfo.FLAG_INSTALLED | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = appInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, launcher);
        packages.markContainerOnly(packageName);
        for (int user : users) {
            packages.install(user, packageName);
        }
        return component;
    }

    private static void reset() {
        EnterpriseKnoxManager.reset();
        IDevicePolicyManager.Stub.reset();
        PersonaManager.setKnoxContainerVersion(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_5_0);
        PersonaManager.setPossibleAddToPersonal(new HashSet<String>());
        // The app's singletons and cached flags outlive a test inside the sandbox.
        String app = "com.sec.knox.foldercontainer.";
        setStatic(app + "db.KnoxSetupWizardDbHelper", "instance", null);
        setStatic(app + "KnoxShortcutUtil", "instance", null);
        setStatic(app + "db.ShortCutModel", "instance", null);
        setStatic(app + "Utils", "initFlag", 0);
        setStatic(app + "Utils", "initFlag2", 0);
        setStatic(app + "Utils", "insideCall", false);
        setStatic(app + "Utils", "mDeviceType", SystemProperties.get("ro.build.characteristics"));
        setStatic(app + "FolderContainer", "initFlag", 0);
    }

    private static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
