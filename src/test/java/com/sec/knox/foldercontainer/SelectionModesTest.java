/*
 * Exercises the folder's two selection modes, Remove and Add to personal. It opens FolderContainer
 * as the launcher does, chooses the mode from the overflow menu, taps grid cells by their names
 * and presses Done. setUp installs six more apps for user 100 and bars Kept from uninstalling by
 * policy; the Remove list then holds only Gallery and Notes. The tests check the listed names, the
 * selection count, and what Done did to packages, broadcasts and the grid.
 */
package com.sec.knox.foldercontainer;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PersonaState;
import android.os.Bundle;
import android.os.PersonaManager;
import android.view.View;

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

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.sec.knox.foldercontainer.FolderContainerTest.gridNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The folder's Remove and Add to personal selection modes. */
@RunWith(RobolectricTestRunner.class)
public class SelectionModesTest {
    private Device device;
    private Application app;
    private ActivityController<FolderContainer> controller;

    @Before
    public void setUp() {
        // AsyncTasks run inline on the calling thread, so the work behind Done finishes inside
        // performClick.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        device = FolderContainerTest.knoxFolder();
        app = RuntimeEnvironment.getApplication();
        device.installApp("com.sec.knox.containeragent2", "Agent", true, 0, 100);
        device.installApp("com.android.settings", "Settings", true, 0, 100);
        device.installApp("com.example.gallery", "Gallery", true, 0, 100);
        device.installApp("com.example.notes", "Notes", false, 0, 100);
        device.installApp("com.example.kept", "Kept", false, 0, 100);
        device.installApp(KnoxSettingsConfig.mdmPackages[0], "MDM", false, 0, 100);
        com.sec.enterprise.knox.EnterpriseKnoxManager.getInstance().getKnoxContainerManager(app, 100)
                .getApplicationPolicy().setApplicationUninstallationDisabled("com.example.kept");
    }

    private FolderContainer open() {
        controller = Robolectric.buildActivity(FolderContainer.class, FolderLauncher.openIntent()).setup();
        return controller.get();
    }

    /**
     * Opens the overflow menu, picks ITEM and idles the main looper so that posted work has run.
     */
    private void menu(FolderContainer folder, int item) {
        folder.findViewById(R.id.knox_app_list_btn_more2).performClick();
        folder.findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first so the grid has laid out its children, then clicks the cell whose position
     * matches NAME in gridNames.
     */
    private void tap(FolderContainer folder, String name) {
        ShadowLooper.idleMainLooper();
        folder.mGridMain.getChildAt(gridNames(folder).indexOf(name)).performClick();
    }

    @Test
    public void removeShowsRemovableAppsAndDoneDisablesOrUninstalls() {
        FolderContainer folder = open();
        List<String> before = gridNames(folder);
        menu(folder, R.id.knox_app_list_btn_remove);
        assertEquals(Arrays.asList("Gallery", "Notes"), gridNames(folder));

        // Gallery is a system app and ends disabled for user 100, while Notes is uninstalled; the
        // mode ends and the grid loses just those two, leaving four.
        tap(folder, "Gallery");
        tap(folder, "Notes");
        assertEquals(View.VISIBLE, folder.findViewById(R.id.knox_app_list_btn_done).getVisibility());
        folder.findViewById(R.id.knox_app_list_btn_done).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(device.packages.isInstalled("com.example.notes", 100));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                device.packages.getApplicationEnabledSetting("com.example.gallery", 100));
        assertFalse(folder.mIsUninstall);
        before.removeAll(Arrays.asList("Gallery", "Notes"));
        assertEquals(before, gridNames(folder));
        assertEquals(4, before.size());
    }

    @Test
    public void doneEndsWhenAnUninstallFails() throws Exception {
        // A daemon thread runs the uninstall task off the main thread, and as a daemon it does not
        // keep the JVM alive.
        ExecutorService background = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });
        ShadowPausedAsyncTask.overrideExecutor(background);
        FolderContainer folder = open();
        menu(folder, R.id.knox_app_list_btn_remove);
        tap(folder, "Notes");
        // Notes is deleted before Done, so the uninstall that Done starts fails.
        device.packages.deletePackageAsUser("com.example.notes", -1, null, 100, 0);
        folder.findViewById(R.id.knox_app_list_btn_done).performClick();
        // Shutting down and waiting lets the background task finish; the idle then delivers its
        // result on the main thread, after which the mode must have ended.
        background.shutdown();
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertFalse(folder.mIsUninstall);
    }

    @Test
    public void anAppWithAnActiveAdminIsNotRemovable() {
        // An active device admin in Notes keeps it out of the Remove list.
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class)).setActiveAdmin(
                new android.content.ComponentName("com.example.notes", "com.example.notes.Admin"));
        FolderContainer folder = open();
        menu(folder, R.id.knox_app_list_btn_remove);
        assertEquals(Arrays.asList("Gallery"), gridNames(folder));
    }

    @Test
    public void selectAllAndNoneInBothStylesAndDoneWithNothingLeavesTheMode() {
        FolderContainer folder = open();
        menu(folder, R.id.knox_app_list_btn_remove);
        // In the 2.5.0 layout mBtnCheck toggles: the first click selects both removable apps, the
        // second clears them, and Done with nothing selected leaves the mode.
        folder.mBtnCheck.setPressed(true);
        folder.mBtnCheck.performClick();
        assertEquals(2, folder.mKnoxAppAdapter.getSelectedItemCount());
        folder.mBtnCheck.performClick();
        assertEquals(0, folder.mKnoxAppAdapter.getSelectedItemCount());
        folder.findViewById(R.id.knox_app_list_btn_done).performClick();
        assertFalse(folder.mIsUninstall);

        // With version 2.3.0 and the cached flags reset, the folder shows a selection popup
        // instead; its items live in the private mPopUp window, reached through popupItem.
        PersonaManager.setKnoxContainerVersion(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_3_0);
        FolderContainerTest.resetCachedFlags();
        folder = open();
        menu(folder, R.id.knox_app_list_btn_remove);
        View popup = folder.findViewById(R.id.item_selection);
        popup.performClick();
        View selectAll = popupItem(folder, R.id.select_all);
        selectAll.performClick();
        assertEquals(2, folder.mKnoxAppAdapter.getSelectedItemCount());
        popup.performClick();
        popupItem(folder, R.id.deselect_all).performClick();
        assertEquals(0, folder.mKnoxAppAdapter.getSelectedItemCount());
    }

    @Test
    public void selectionSurvivesRecreation() {
        FolderContainer folder = open();
        menu(folder, R.id.knox_app_list_btn_remove);
        tap(folder, "Notes");
        // recreate() destroys and rebuilds the activity with its saved state; the mode, the one
        // selected app and the Done button must all come back.
        controller.recreate();
        folder = controller.get();
        assertTrue(folder.mIsUninstall);
        assertEquals(1, folder.mKnoxAppAdapter.getSelectedItemCount());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.knox_app_list_btn_done).getVisibility());
    }

    @Test
    public void addToPersonalSendsOneBundlePerSelectedApp() {
        // Only packages in this set are listed, Kept and Notes, so Kept joins even though its
        // uninstall is barred.
        PersonaManager.setPossibleAddToPersonal(new HashSet<String>(Arrays.asList("com.example.notes", "com.example.kept")));
        FolderContainer folder = open();
        menu(folder, R.id.knox_app_list_btn_add_to_personal);
        assertEquals(Arrays.asList("Kept", "Notes"), gridNames(folder));
        tap(folder, "Kept");
        tap(folder, "Notes");
        folder.findViewById(R.id.knox_app_list_btn_done).performClick();

        // Done sends one bundle per selected app in list order, with package, label and personaId,
        // then leaves the mode with all six apps back in the grid.
        Intent sent = FolderContainerTest.lastBroadcast("com.samsung.intent.action.LAUNCH_PERSONA_SHORTCUT");
        List<Bundle> apps = sent.getExtras().getParcelableArrayList("sclist");
        assertEquals(2, apps.size());
        assertEquals("com.example.kept", apps.get(0).getString("package"));
        assertEquals("Notes", apps.get(1).getString("label"));
        assertEquals(100, apps.get(1).getInt("personaId"));
        assertFalse(folder.mIsAddToPersonal);
        assertEquals(6, gridNames(folder).size());
    }

    @Test
    public void modesStartedWhileLockedResumeAfterUnlock() {
        // While user 100 is LOCKED, choosing Remove starts the container agent's
        // TransparentActivity; after showKeyguard, the resumed folder enters the mode that was
        // asked for.
        device.persona.setState(100, PersonaState.LOCKED);
        FolderContainer folder = open();
        menu(folder, R.id.knox_app_list_btn_remove);
        assertEquals("com.sec.knox.containeragent2.ui.lwc.TransparentActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop();
        device.persona.showKeyguard(100, 1);
        controller.restart().resume();
        assertTrue(folder.mIsUninstall);
        assertEquals(Arrays.asList("Gallery", "Notes"), gridNames(folder));
    }

    /**
     * mPopUp is private, so reflection reads the popup window and finds ID in its content view.
     */
    private static View popupItem(FolderContainer folder, int id) {
        try {
            java.lang.reflect.Field f = FolderContainer.class.getDeclaredField("mPopUp");
            f.setAccessible(true);
            return ((android.widget.PopupWindow) f.get(folder)).getContentView().findViewById(id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
