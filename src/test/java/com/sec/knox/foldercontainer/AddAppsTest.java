/*
 * Robolectric tests that drive the folder's More and Add buttons, the AppChooserActivity for
 * container 100, and PackageInstallManager directly. They check which personal apps are offered,
 * how picked apps become an install broadcast and a stored list, and how the chooser handles
 * select-all, recreation, the home key and container state. Each test starts from
 * FolderContainerTest.knoxFolder() with Notes already shown in the folder. Async tasks run inline,
 * and tests idle the main looper after clicks and broadcasts so that posted work finishes before
 * the asserts.
 */
package com.sec.knox.foldercontainer;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PersonaState;
import android.os.Bundle;
import android.os.PersonaManager;
import android.view.View;
import android.widget.CheckBox;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sec.knox.foldercontainer.FolderContainerTest.gridNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the folder's Add through the app chooser to the new apps in the folder. */
@RunWith(RobolectricTestRunner.class)
public class AddAppsTest {
    private Device device;
    private Application app;

    @Before
    public void setUp() {
        // Running paused AsyncTasks on the calling thread makes chooser loading and installs
        // finish inside the click or setup call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        device = FolderContainerTest.knoxFolder();
        app = RuntimeEnvironment.getApplication();
        // Notes sits in the folder but is never offered, so with nothing else installed Add has
        // nothing to offer.
        device.installApp("com.example.notes", "Notes", false, 0, 100);
    }

    private ActivityController<FolderContainer> openFolder() {
        // setup() takes the folder built from FolderLauncher's open intent through create, start
        // and resume.
        return Robolectric.buildActivity(FolderContainer.class, FolderLauncher.openIntent()).setup();
    }

    /**
     * Add is inside the More menu, so More is clicked first to reveal it; idling then lets the
     * chooser start or the toast post.
     */
    private void pressAdd(FolderContainer folder) {
        folder.findViewById(R.id.knox_app_list_btn_more2).performClick();
        folder.findViewById(R.id.knox_app_list_btn_add).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ActivityController<AppChooserActivity> chooser() {
        // The "userid" extra names the container whose chooser this is.
        return Robolectric.buildActivity(AppChooserActivity.class,
                new Intent(app, AppChooserActivity.class).putExtra("userid", 100)).setup();
    }

    /**
     * Labels in adapter order, for comparisons that depend on order.
     */
    private static List<String> names(List<KnoxAppInfo> apps) {
        List<String> names = new ArrayList<String>();
        for (KnoxAppInfo info : apps) names.add(info.getName());
        return names;
    }

    @Test
    public void addWithNothingLeftShowsTheToast() {
        FolderContainer folder = openFolder().get();
        pressAdd(folder);
        // With only Notes installed, Add shows the no-apps toast and starts no activity.
        assertEquals(app.getString(R.string.no_apps_available), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void addOpensTheChooserForTheContainer() {
        // Maps, installed outside the container, gives Add something to offer.
        device.installApp("com.example.maps", "Maps", false, 0);
        FolderContainer folder = openFolder().get();
        pressAdd(folder);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppChooserActivity.class.getName(), started.getComponent().getClassName());
        // The chooser receives the folder's container id in "userid".
        assertEquals(100, started.getIntExtra("userid", -1));
    }

    @Test
    public void chooserOffersOnlyInstallablePersonalAppsSortedByLabel() {
        device.installApp("com.example.zoo", "zoo", false, 0);
        device.installApp("com.example.maps", "Maps", false, 0);
        // Calendar is a system app on approvedPackages, while "System tool" is a system app that
        // is not on the list.
        device.installApp("com.android.calendar", "Calendar", true, 0);
        device.installApp("com.example.system", "System tool", true, 0);
        // The first entries of excludedPackages and mdmPackages, neither of which may be offered.
        device.installApp(KnoxSettingsConfig.excludedPackages[0], "Agent", false, 0);
        device.installApp(KnoxSettingsConfig.mdmPackages[0], "MDM", false, 0);
        device.installApp("com.example.sdcard", "On card", false, 0);
        // Flagging the app as installed on external storage keeps it off the offer list.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.sdcard")
                .applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        device.installApp("com.example.owner", "Owner only", false, 0);
        Bundle meta = new Bundle();
        meta.putBoolean("com.samsung.android.multiuser.install_only_owner", true);
        // The owner-only meta-data flag keeps this app off the offer list.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.owner").applicationInfo.metaData = meta;
        device.installApp("com.example.banned", "Banned", false, 0);
        // An app disabled by the container's application policy is not offered either.
        com.sec.enterprise.knox.EnterpriseKnoxManager.getInstance().getKnoxContainerManager(app, 100)
                .getApplicationPolicy().setApplicationStateEnabled("com.example.banned", false);

        List<KnoxAppInfo> offered = new PackageInstallManager(app, device.persona, 100).getPackagesToInstall(false);
        // Of the nine apps installed here, only Calendar, Maps and zoo survive, in label order;
        // each of the others is dropped by one of the rules set up above.
        assertEquals(Arrays.asList("Calendar", "Maps", "zoo"), names(offered));

        // Once the container is user managed, Calendar is dropped too, because approvedPackages
        // only applies to containers the user does not manage.
        com.sec.enterprise.knox.container.KnoxContainerManager.getConfigurationType(100).setUserManaged(true);
        offered = new PackageInstallManager(app, device.persona, 100).getPackagesToInstall(false);
        assertEquals(Arrays.asList("Maps", "zoo"), names(offered));
    }

    @Test
    public void pickedAppsAreInstalledStoredAndShownInTheFolder() {
        device.installApp("com.example.maps", "Maps", false, 0);
        device.installApp("com.example.mail", "Mail", false, 0);
        device.installApp("com.example.zoo", "Zoo", false, 0);
        // The folder is opened before the chooser so that it can be resumed later and show the new
        // apps.
        ActivityController<FolderContainer> folder = openFolder();
        AppChooserActivity chooser = chooser().get();
        ShadowLooper.idleMainLooper();
        // The grid is sorted Mail, Maps, Zoo, so these two clicks pick Mail and Maps.
        grid(chooser).getChildAt(0).performClick();
        grid(chooser).getChildAt(1).performClick();
        // An install broadcast that arrives before Done is pressed neither closes the chooser nor
        // clears the selection.
        app.sendBroadcast(new Intent("com.sec.knox.action.APP_INSTALLED"));
        ShadowLooper.idleMainLooper();
        assertFalse(chooser.isFinishing());
        assertEquals(View.VISIBLE, chooser.mDone.getVisibility());
        chooser.mDone.performClick();
        ShadowLooper.idleMainLooper();

        Intent install = FolderContainerTest.lastBroadcast("knox.lwc.action.INSTALL_APK");
        assertEquals(100, install.getIntExtra("userid", -1));
        // Each picked app is sent as a package and main-activity pair, in label order.
        assertEquals(Arrays.asList(Arrays.asList("com.example.mail", "com.example.mail.Main"),
                Arrays.asList("com.example.maps", "com.example.maps.Main")), install.getSerializableExtra("packages"));
        // The same packages are recorded in the persona's non-secure app list.
        assertEquals(Arrays.asList("com.example.mail", "com.example.maps"), device.persona.getNonSecureAppList());
        assertTrue(chooser.isFinishing());

        // After pause and resume the folder reloads, and the new apps follow Notes rather than
        // being sorted in among it.
        folder.pause().resume();
        assertEquals(Arrays.asList("Notes", "Mail", "Maps"), gridNames(folder.get()));
    }

    @Test
    public void selectAllWorksInBothStyles() {
        device.installApp("com.example.maps", "Maps", false, 0);
        device.installApp("com.example.mail", "Mail", false, 0);
        AppChooserActivity chooser = chooser().get();
        CheckBox all = chooser.mBtnCheck;
        // The box is marked pressed before the click, as a touch would leave it.
        all.setPressed(true);
        all.performClick();
        assertEquals(2, adapter(chooser).getSelectedItemCount());
        assertEquals(View.VISIBLE, chooser.mDone.getVisibility());

        // Under version 2.3.0 the chooser has no select-all checkbox, and select_all and
        // deselect_all come through onClick by view id; resetting the flags keeps Utils from using
        // values cached under the earlier version.
        PersonaManager.setKnoxContainerVersion(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_3_0);
        FolderContainerTest.resetCachedFlags();
        chooser = chooser().get();
        assertNull(chooser.mBtnCheck);
        View selectAll = new View(app);
        selectAll.setId(R.id.select_all);
        chooser.onClick(selectAll);
        assertEquals(2, adapter(chooser).getSelectedItemCount());
        View deselectAll = new View(app);
        deselectAll.setId(R.id.deselect_all);
        chooser.onClick(deselectAll);
        assertEquals(0, adapter(chooser).getSelectedItemCount());
        // Done is hidden once nothing is selected.
        assertEquals(View.GONE, chooser.mDone.getVisibility());
    }

    @Test
    public void selectionSurvivesRecreation() {
        device.installApp("com.example.maps", "Maps", false, 0);
        device.installApp("com.example.mail", "Mail", false, 0);
        ActivityController<AppChooserActivity> controller = chooser();
        ShadowLooper.idleMainLooper();
        grid(controller.get()).getChildAt(1).performClick();
        controller.recreate();
        // The single pick made before recreation is restored, and Done stays visible.
        assertEquals(1, adapter(controller.get()).getSelectedItemCount());
        assertEquals(View.VISIBLE, controller.get().mDone.getVisibility());
    }

    @Test
    public void homeKeyOrAnInactiveContainerClosesTheChooser() {
        device.installApp("com.example.maps", "Maps", false, 0);
        AppChooserActivity chooser = chooser().get();
        // A close-system-dialogs broadcast with reason "homekey" finishes the chooser.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        ShadowLooper.idleMainLooper();
        assertTrue(chooser.isFinishing());

        // Each chooser() call builds a new activity: one built while the container is LOCKED
        // finishes at once, and one built while it is ACTIVE stays open.
        device.persona.setState(100, PersonaState.LOCKED);
        assertTrue(chooser().get().isFinishing());
        device.persona.setState(100, PersonaState.ACTIVE);
        assertFalse(chooser().get().isFinishing());
    }

    private static android.widget.GridView grid(AppChooserActivity chooser) {
        return (android.widget.GridView) chooser.findViewById(R.id.knox_app_list);
    }

    private static InstallableAppListAdapter adapter(AppChooserActivity chooser) {
        // The grid's adapter is the InstallableAppListAdapter whose selected count the tests read.
        return (InstallableAppListAdapter) grid(chooser).getAdapter();
    }
}
