/*
 * Robolectric tests of the folder activity once it is open. They cover launching apps directly or
 * through the container agent's unlock screen, badges, the More menu and manual lock, settings for
 * the first and second container, drag-and-drop reordering saved in the shortcut database, reloads
 * driven by broadcasts, and closing on removal or blocked states. setUp puts Notes, Mail and
 * Camera in container 100, which the grid shows as Camera, Mail, Notes. open() keeps the
 * controller so that later steps can pause, stop, restart or destroy the same activity.
 */
package com.sec.knox.foldercontainer;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PersonaState;
import android.database.Cursor;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.sec.knox.foldercontainer.db.KnoxSetupWizardDbHelper;
import com.sec.knox.foldercontainer.db.ShortCutModel;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.sec.knox.foldercontainer.FolderContainerTest.gridNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The folder's launch, menu and lock, settings, reorder, and staying in step. */
@RunWith(RobolectricTestRunner.class)
public class FolderActionsTest {
    /**
     * The container agent's package, whose TransparentActivity handles unlock and whose settings
     * activities the folder opens.
     */
    private static final String AGENT = "com.sec.knox.containeragent2";
    private Device device;
    private Application app;
    /**
     * Set by each open(), so the lifecycle calls in a test act on the last folder opened.
     */
    private ActivityController<FolderContainer> controller;

    @Before
    public void setUp() {
        device = FolderContainerTest.knoxFolder();
        app = RuntimeEnvironment.getApplication();
        // On the first open these show at positions 0, 1, 2 as Camera, Mail, Notes.
        device.installApp("com.example.notes", "Notes", false, 0, 100);
        device.installApp("com.example.mail", "Mail", false, 0, 100);
        device.installApp("com.example.camera", "Camera", false, 0, 100);
    }

    private FolderContainer open() {
        controller = Robolectric.buildActivity(FolderContainer.class, FolderLauncher.openIntent()).setup();
        return controller.get();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private View cell(FolderContainer folder, int position) {
        // Idling first lets the grid create its child views before one is read by position.
        ShadowLooper.idleMainLooper();
        return folder.mGridMain.getChildAt(position);
    }

    @Test
    public void tapLaunchesTheAppInTheContainer() {
        FolderContainer folder = open();
        // Position 1 is Mail, so its main activity is started.
        cell(folder, 1).performClick();
        assertEquals("com.example.mail.Main", nextStarted().getComponent().getClassName());
    }

    @Test
    public void tapWhileLockedGoesThroughUnlockAndResumesWhenActive() {
        // The folder is opened while the container is LOCKED, so a tap goes through unlock instead
        // of starting the app.
        device.persona.setState(100, PersonaState.LOCKED);
        FolderContainer folder = open();
        cell(folder, 2).performClick();
        Intent unlock = nextStarted();
        assertEquals(AGENT + ".ui.lwc.TransparentActivity", unlock.getComponent().getClassName());
        // The unlock activity carries the app to start afterwards in launchPkg and launchActivity;
        // position 2 is Notes.
        assertEquals("com.example.notes", unlock.getStringExtra("launchPkg"));
        assertEquals("com.example.notes.Main", unlock.getStringExtra("launchActivity"));
        // mUnlockReq records that the folder is waiting on an unlock.
        assertTrue(folder.mUnlockReq);

        controller.pause().stop();
        device.persona.showKeyguard(100, 1);
        // After stop, showKeyguard and restart, the pending request is cleared and the folder
        // stays open.
        controller.restart().resume();
        assertFalse(folder.mUnlockReq);
        assertFalse(folder.isFinishing());
    }

    @Test
    public void tapWhileRestartingShowsTheLockedScreenInTheParent() {
        device.persona.setState(100, PersonaState.LOCKED);
        // With both restart flags set on a locked container, the tap goes to the switcher's
        // ContainerKLMSLockedActivity, given the user id, instead of the agent.
        device.persona.getPersonaInfo(100).needsRestart = true;
        device.persona.getPersonaInfo(100).isRestarting = true;
        FolderContainer folder = open();
        cell(folder, 0).performClick();
        Intent locked = nextStarted();
        assertEquals("com.sec.knox.switcher.ContainerKLMSLockedActivity", locked.getComponent().getClassName());
        assertEquals(100, locked.getIntExtra("userid", -1));
    }

    @Test
    public void badgeCountsShowOnIcons() {
        // A badge of 5 on Mail's main activity reaches its KnoxAppInfo at index 1, and only that
        // cell gets a badge drawable.
        device.badges.setBadge(100, "com.example.mail", "com.example.mail.Main", 5);
        FolderContainer folder = open();
        assertEquals(5, folder.listAppInfo.get(1).getBadgeCount());
        assertNotNull(((ImageView) cell(folder, 1).findViewById(R.id.knox_app_badge_icon)).getDrawable());
        assertNull(((ImageView) cell(folder, 0).findViewById(R.id.knox_app_badge_icon)).getDrawable());
    }

    @Test
    public void moreAndMenuKeyToggleTheMenuWithLockWhenEnforced() {
        Device.get();
        // With authentication enforced on the container, the More menu shows all five buttons,
        // lock included.
        com.sec.enterprise.knox.EnterpriseKnoxManager.getInstance().getKnoxContainerManager(app, 100)
                .getContainerConfigurationPolicy().enforceAuthForContainer(true);
        FolderContainer folder = open();
        View more = folder.findViewById(R.id.knox_app_list_btn_more2);
        more.performClick();
        for (int id : new int[] {R.id.knox_app_list_btn_add, R.id.knox_app_list_btn_remove,
                R.id.knox_app_list_btn_setting, R.id.knox_app_list_btn_add_to_personal, R.id.knox_more_btn_lock}) {
            assertEquals(View.VISIBLE, folder.findViewById(id).getVisibility());
        }
        // MENU closes the menu that More opened.
        folder.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.GONE, folder.findViewById(R.id.knox_app_list_content_more).getVisibility());

        more.performClick();
        // Lock sends the manual-lock broadcast with personaId, leaves the container LOCKED, shows
        // a toast and finishes the folder.
        folder.findViewById(R.id.knox_more_btn_lock).performClick();
        Intent lock = FolderContainerTest.lastBroadcast("samsung.knox.trust.action.CONTAINER_MANUAL_LOCK_INTERNAL");
        assertEquals(100, lock.getIntExtra("personaId", -1));
        assertTrue(device.persona.getStateManager(100).inState(PersonaState.LOCKED));
        assertEquals("KNOX locked", ShadowToast.getTextOfLatestToast());
        assertTrue(folder.isFinishing());
    }

    @Test
    public void lockIsHiddenAndAddToPersonalAbsentWhenNotOffered() {
        // Under version 2.4.0, and without enforced authentication, the menu hides both lock and
        // add-to-personal.
        android.os.PersonaManager.setKnoxContainerVersion(
                android.os.PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_4_0);
        FolderContainer folder = open();
        folder.findViewById(R.id.knox_app_list_btn_more2).performClick();
        assertEquals(View.GONE, folder.findViewById(R.id.knox_more_btn_lock).getVisibility());
        assertEquals(View.GONE, folder.findViewById(R.id.knox_app_list_btn_add_to_personal).getVisibility());
    }

    @Test
    public void settingsOpensTheContainersSettingsDirectlyOrThroughUnlock() {
        FolderContainer folder = open();
        folder.findViewById(R.id.knox_app_list_btn_more2).performClick();
        folder.findViewById(R.id.knox_app_list_btn_setting).performClick();
        // While the container is active, settings opens the agent's KnoxSettingsActivity directly.
        assertEquals(AGENT + ".ui.settings.KnoxSettingsActivity", nextStarted().getComponent().getClassName());

        device.persona.setState(100, PersonaState.LOCKED);
        // The menu is still open; once the container is locked, the same button routes through
        // TransparentActivity and passes the settings activity as launchActivity.
        folder.findViewById(R.id.knox_app_list_btn_setting).performClick();
        Intent unlock = nextStarted();
        assertEquals(AGENT + ".ui.lwc.TransparentActivity", unlock.getComponent().getClassName());
        assertEquals(AGENT + ".ui.settings.KnoxSettingsActivity", unlock.getStringExtra("launchActivity"));
    }

    @Test
    public void settingsOfTheSecondContainer() {
        // A second container, 101, is added in the ACTIVE state.
        device.addContainer(101, "KNOX II", true, PersonaState.ACTIVE).getRCPPolicy();
        // Marked as having shown its folder help, as knoxFolder does for 100.
        device.persona.getPersonaInfo(101).shownFolderHelp = true;
        device.installApp("com.example.notes", "Notes", false, 0, 101);
        // These extras open the folder on container 101 instead of the default open intent, and
        // settings then resolves KnoxSettingsActivity2.
        controller = Robolectric.buildActivity(FolderContainer.class, new Intent()
                .putExtra("personaId", 2).putExtra("folderMode", "lwc").putExtra("userId", 101)).setup();
        FolderContainer folder = controller.get();
        folder.findViewById(R.id.knox_app_list_btn_more2).performClick();
        folder.findViewById(R.id.knox_app_list_btn_setting).performClick();
        assertEquals(AGENT + ".ui.settings.KnoxSettingsActivity2", nextStarted().getComponent().getClassName());
    }

    /**
     * View has no public getter for its drag listener, so it is read from mListenerInfo by
     * reflection; a renamed field throws ReflectiveOperationException and fails the test.
     */
    private static View.OnDragListener dragListener(View view) throws ReflectiveOperationException {
        java.lang.reflect.Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(view);
        java.lang.reflect.Field drag = listeners.getClass().getDeclaredField("mOnDragListener");
        drag.setAccessible(true);
        return (View.OnDragListener) drag.get(listeners);
    }

    private void drag(FolderContainer folder, int from, int to) throws Exception {
        // A long click on the source cell is what starts the drag.
        cell(folder, from).performLongClick();
        View target = cell(folder, to);
        View.OnDragListener listener = dragListener(folder.mGridMain);
        // Child left and top are relative to the grid, so this is the target's centre in the
        // grid's own coordinates, where the listener receives events.
        float x = target.getLeft() + target.getWidth() / 2f;
        float y = target.getTop() + target.getHeight() / 2f;
        ClipData clip = ClipData.newPlainText("app", "app");
        // Events go in the order the system would deliver them: started, location over the target,
        // a drop carrying the clip with result true, then ended.
        listener.onDrag(folder.mGridMain, DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 0, 0, 0, 0, 0, null, null, null, null, null, false));
        listener.onDrag(folder.mGridMain, DragEvent.obtain(DragEvent.ACTION_DRAG_LOCATION, x, y, 0, 0, 0, null, null, null, null, null, false));
        listener.onDrag(folder.mGridMain, DragEvent.obtain(DragEvent.ACTION_DROP, x, y, 0, 0, 0, null, clip.getDescription(), clip, null, null, true));
        listener.onDrag(folder.mGridMain, DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, x, y, 0, 0, 0, null, null, null, null, null, true));
        // Idling lets the reorder that the drop posted finish before the test checks the grid.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dragAndDropReordersTheRowsAndTheGrid() throws Exception {
        FolderContainer folder = open();
        assertEquals(Arrays.asList("Camera", "Mail", "Notes"), gridNames(folder));
        // Dropping Camera (position 0) on Notes (position 2) moves Camera to the end and shifts
        // the others up.
        drag(folder, 0, 2);

        assertEquals(Arrays.asList("Mail", "Notes", "Camera"), gridNames(folder));
        KnoxSetupWizardDbHelper db = KnoxSetupWizardDbHelper.getInstance(app);
        // The last stored row for container 100 is Camera's, so the new order reached the database
        // as well as the grid.
        try (Cursor rows = db.fetchAllShortcuts(100)) {
            rows.moveToLast();
            ShortCutModel last = db.getShortcutInfo(rows);
            assertEquals("com.example.camera", last.packageName);
        }
    }

    @Test
    public void dragAfterALaterRescanMovesTheDraggedApp() throws Exception {
        open();
        // The first folder is destroyed before the packages change, so the next open starts a new
        // activity.
        controller.pause().stop().destroy();
        device.installApp("com.example.clock", "Clock", false, 0, 100);
        // Notes is removed from container 100 while Clock is added to it.
        device.packages.deletePackageAsUser("com.example.notes", 0, null, 100, 0);
        // With this preference set for container 100, the next open picks up the package changes:
        // Notes is gone, and Clock follows the kept rows.
        Utils.savePreference(app, "APP_INFO_FROM_PKG", "100", true);
        FolderContainer folder = open();
        assertEquals(Arrays.asList("Camera", "Mail", "Clock"), gridNames(folder));
        drag(folder, 1, 2);
        // Dropping Mail (1) on Clock (2) swaps them, and a fresh open after destroy shows the same
        // order.
        assertEquals(Arrays.asList("Camera", "Clock", "Mail"), gridNames(folder));
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("Camera", "Clock", "Mail"), gridNames(open()));
    }

    @Test
    public void refreshViewReloadsAndLocaleChangeRenames() {
        FolderContainer folder = open();
        device.installApp("com.example.clock", "Clock", false, 0, 100);
        // Clock is registered for container 100 before REFRESH_VIEW, and the reload appends it
        // after the existing apps.
        Utils.addPackage(app, "com.example.clock", 100);
        app.sendBroadcast(new Intent("com.sec.knox.action.REFRESH_VIEW"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Camera", "Mail", "Notes", "Clock"), gridNames(folder));

        // Giving Clock's main activity a new label and then sending a locale change updates the
        // stored row's appName.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName("com.example.clock", "com.example.clock.Main")).nonLocalizedLabel = "Uhr";
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        ShadowLooper.idleMainLooper();
        KnoxSetupWizardDbHelper db = KnoxSetupWizardDbHelper.getInstance(app);
        try (Cursor rows = db.fetchAllShortcutsByPkg("com.example.clock", 100)) {
            rows.moveToFirst();
            assertEquals("Uhr", db.getShortcutInfo(rows).appName);
        }
    }

    @Test
    public void removalAndBadStatesCloseTheFolder() {
        FolderContainer folder = open();
        // The container-removal-started broadcast finishes an open folder.
        app.sendBroadcast(new Intent("com.sec.knox.container.action.containerremovalstarted"));
        ShadowLooper.idleMainLooper();
        assertTrue(folder.isFinishing());
        for (PersonaState state : new PersonaState[] {PersonaState.DELETING, PersonaState.ADMIN_LOCKED,
                PersonaState.ADMIN_LICENSE_LOCKED, PersonaState.LICENSE_LOCKED}) {
            // Each state is reset to ACTIVE before open() so that the open succeeds, and only then
            // switched to the blocked state, which must finish the folder; the state name labels a
            // failing assert.
            device.persona.setState(100, PersonaState.ACTIVE);
            folder = open();
            device.persona.setState(100, state);
            assertTrue(state.name(), folder.isFinishing());
        }
    }

    @Test
    public void backLeavesTheMenuThenTheSelectionThenTheFolder() {
        FolderContainer folder = open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        folder.findViewById(R.id.knox_app_list_btn_more2).performClick();
        // The first BACK closes the More menu and leaves the folder open.
        folder.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.GONE, folder.findViewById(R.id.knox_app_list_content_more).getVisibility());
        assertFalse(folder.isFinishing());

        folder.findViewById(R.id.knox_app_list_btn_more2).performClick();
        folder.findViewById(R.id.knox_app_list_btn_remove).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(folder.mIsUninstall);
        // The second BACK leaves remove mode, which mIsUninstall tracks, and the folder still
        // stays open.
        folder.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(folder.mIsUninstall);
        assertFalse(folder.isFinishing());

        // With no menu or selection left, BACK finishes the folder.
        folder.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(folder.isFinishing());
    }
}
