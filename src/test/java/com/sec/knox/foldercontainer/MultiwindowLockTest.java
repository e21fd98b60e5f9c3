/*
 * Checks the lock screen that MultiwindowLockActivity shows over a locked folder app, opened with
 * the app's package in pkgName and its container user in userid. Each test gets a fresh Device
 * with container 100 LOCKED and a container-only Vault app. It then drives the activity through
 * clicks, multi-window callbacks and lifecycle steps, and asserts when the screen finishes and
 * whether the container ends ACTIVE.
 */
package com.sec.knox.foldercontainer;

import android.content.Intent;
import android.content.pm.PersonaState;
import android.widget.ImageView;

import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The multi-window lock screen. */
@RunWith(RobolectricTestRunner.class)
public class MultiwindowLockTest {
    private Device device;

    @Before
    public void setUp() {
        device = Device.get();
        device.addContainer(100, "KNOX", true, PersonaState.LOCKED);
        device.installApp("com.example.vault", "Vault", false, 100);
    }

    /**
     * setup() runs create, start and resume, so the screen's layout and listeners exist on return.
     */
    private ActivityController<MultiwindowLockActivity> lockScreen(Intent intent) {
        return Robolectric.buildActivity(MultiwindowLockActivity.class, intent).setup();
    }

    private static Intent forVault() {
        return new Intent().putExtra("pkgName", "com.example.vault").putExtra("userid", 100);
    }

    @Test
    public void showsTheContainerAppsIconAndClosesWhenTheTapUnlocks() {
        MultiwindowLockActivity screen = lockScreen(forVault()).get();
        assertNotNull(((ImageView) screen.findViewById(R.id.backgroud_process)).getDrawable());
        // Back must not close the lock screen while the container is still locked.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        // The tap on the full-screen view is what moves user 100 to ACTIVE and closes the screen.
        screen.findViewById(R.id.multiwindow_lock_screen).performClick();
        assertTrue(device.persona.getStateManager(100).inState(PersonaState.ACTIVE));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closingRules() {
        MultiwindowLockActivity minimized = lockScreen(forVault()).get();
        // A minimized window stays open after showKeyguard, while the kiosk-mode screen in the
        // last test closes on the same call.
        SMultiWindowActivity.of(minimized).setMinimized(true);
        device.persona.showKeyguard(100, 1);
        assertFalse(minimized.isFinishing());

        // A screen opened after that call finishes at once; lockPersona then locks the container
        // again so the next screens stay up.
        assertTrue(lockScreen(forVault()).get().isFinishing());
        device.persona.lockPersona(100);

        MultiwindowLockActivity screen = lockScreen(forVault()).get();
        // Entering multi-window mode keeps the screen, and leaving it closes the screen.
        SMultiWindowActivity.of(screen).getStateChangeListener().onModeChanged(true);
        assertFalse(screen.isFinishing());
        SMultiWindowActivity.of(screen).getStateChangeListener().onModeChanged(false);
        assertTrue(screen.isFinishing());

        ActivityController<MultiwindowLockActivity> left = lockScreen(forVault());
        left.userLeaving();
        assertTrue(left.get().isFinishing());

        // Without the userid extra the tap leaves the container LOCKED.
        MultiwindowLockActivity noUser = lockScreen(new Intent().putExtra("pkgName", "com.example.vault")).get();
        noUser.findViewById(R.id.multiwindow_lock_screen).performClick();
        assertTrue(device.persona.getStateManager(100).inState(PersonaState.LOCKED));
    }

    @Test
    public void kioskModeShowsNoLayoutAndStillCloses() {
        device.persona.setKioskModeEnabled(100, true);
        MultiwindowLockActivity screen = lockScreen(forVault()).get();
        // In kiosk mode no layout is set, so the clickable view is absent, yet showKeyguard still
        // closes the screen.
        assertNull(screen.findViewById(R.id.multiwindow_lock_screen));
        device.persona.showKeyguard(100, 1);
        assertTrue(screen.isFinishing());
    }
}
