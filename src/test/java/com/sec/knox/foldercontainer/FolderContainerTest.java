/*
 * Robolectric tests of opening the folder on container 100: which apps are shown and stored as
 * shortcut rows, browser hiding by policy, later opens reading the stored rows, how the title is
 * chosen, the locked and empty views, and the cases where the folder closes at once. The file also
 * holds helpers shared with AddAppsTest and FolderActionsTest: grid labels, the prepared
 * knoxFolder device, the last broadcast sent with a given action, and a reset of flags cached in
 * Utils.
 */
package com.sec.knox.foldercontainer;

import android.content.Intent;
import android.content.pm.PersonaState;
import android.database.Cursor;
import android.widget.ListAdapter;

import com.sec.knox.foldercontainer.db.KnoxSetupWizardDbHelper;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderContainerTest {
    private Device device;

    @Before
    public void setUp() {
        device = Device.get();
        // Unlike knoxFolder(), setup here leaves shownFolderHelp unset.
        device.addContainer(100, "KNOX", true, PersonaState.ACTIVE);
    }

    private FolderContainer open() {
        return Robolectric.buildActivity(FolderContainer.class, FolderLauncher.openIntent()).setup().get();
    }

    static List<String> gridNames(FolderContainer folder) {
        // Items come from the adapter rather than from child views, so every row counts, including
        // rows not yet laid out.
        ListAdapter grid = folder.mGridMain.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            names.add(((KnoxAppInfo) grid.getItem(i)).getName());
        }
        return names;
    }

    /** The container's launchable apps, a hidden package left out, stored as rows. */
    @Test
    public void openShowsAndStoresTheContainersApps() {
        device.installApp("com.example.notes", "Notes", false, 0, 100);
        device.installApp("com.example.mail", "Mail", false, 100);
        // The first defaultHiddenPkg entry is installed in the container but must not show.
        device.installApp(KnoxSettingsConfig.defaultHiddenPkg[0], "Switcher", true, 0, 100);
        // Maps, installed outside the container, must not show either.
        device.installApp("com.example.maps", "Maps", false, 0);

        FolderContainer folder = open();

        assertEquals(Arrays.asList("Mail", "Notes"), gridNames(folder));
        List<String> stored = new ArrayList<String>();
        try (Cursor rows = KnoxSetupWizardDbHelper.getInstance(folder).fetchAllShortcuts(100)) {
            while (rows.moveToNext()) {
                stored.add(KnoxSetupWizardDbHelper.getInstance(folder).getShortcutInfo(rows).packageName);
            }
        }
        // Two rows are stored, one for each shown app and none for the hidden package.
        assertEquals(2, stored.size());
        assertEquals(true, stored.containsAll(Arrays.asList("com.example.notes", "com.example.mail")));
    }

    @Test
    public void browsersHiddenByPolicyAndLaterOpensReadTheDatabase() {
        device.installApp("com.example.notes", "Notes", false, 0, 100);
        device.installApp(KnoxSettingsConfig.defaultHideBrowserPkg[0], "Browser", false, 0, 100);
        // Turning browsers off for container 100 hides the defaultHideBrowserPkg entries.
        android.app.enterprise.IDevicePolicyManager.Stub.setAllowBrowser(100, false);
        assertEquals(Arrays.asList("Notes"), gridNames(open()));

        device.installApp("com.example.mail", "Mail", false, 0, 100);
        // Mail, installed after the first open, does not appear on the second, because later opens
        // read the stored rows instead of scanning packages again.
        assertEquals(Arrays.asList("Notes"), gridNames(open()));
    }

    @Test
    public void titleFollowsThePolicyTheChangedNameOrTheContainer() {
        device.installApp("com.example.notes", "Notes", false, 0, 100);
        ((com.sec.enterprise.knox.container.LightweightConfigurationType)
                com.sec.enterprise.knox.container.KnoxContainerManager.getConfigurationType(100)).setFolderHeaderTitle("Acme");
        FolderContainer folder = open();
        // A header title set by policy wins and is shown.
        assertEquals("Acme", folder.mTitle.getText().toString());
        assertEquals(android.view.View.VISIBLE, folder.mTitle.getVisibility());

        android.os.PersonaManager.setKnoxContainerVersion(
                android.os.PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_3_0);
        ((com.sec.enterprise.knox.container.LightweightConfigurationType)
                com.sec.enterprise.knox.container.KnoxContainerManager.getConfigurationType(100)).setFolderHeaderTitle(null);
        // After the switch to 2.3.0, and with the policy title cleared, the title falls back to
        // the container's name and then to the changed name "Work".
        resetCachedFlags();
        assertEquals("KNOX", open().mTitle.getText().toString());
        device.persona.setKnoxNameChanged(100, "Work");
        assertEquals("Work", open().mTitle.getText().toString());
    }

    @Test
    public void lockIconWhileLockedAndEmptyTextWithoutApps() {
        device.persona.setState(100, PersonaState.LOCKED);
        FolderContainer folder = open();
        assertEquals(android.view.View.VISIBLE, folder.findViewById(R.id.knox_app_list_btn_lock).getVisibility());
        // A locked container shows the lock button, and with no apps the empty text shows as well.
        assertEquals(android.view.View.VISIBLE, folder.findViewById(R.id.knox_app_list_empty_text).getVisibility());
    }

    @Test
    public void closesForAFullContainerOrABlockedOne() {
        // A container that is not lightweight, one that is admin-license locked, and a null
        // persona list each make the folder close.
        device.persona.getPersonaInfo(100).isLightWeightContainer = false;
        assertTrue(open().isFinishing());
        device.persona.getPersonaInfo(100).isLightWeightContainer = true;
        device.persona.setState(100, PersonaState.ADMIN_LICENSE_LOCKED);
        assertTrue(open().isFinishing());
        device.persona = new android.os.PersonaManager(device.app) {
            @Override
            public List<android.content.pm.PersonaInfo> getPersonas() {
                return null;
            }
        };
        // Only create() runs, so the folder must decide to finish during onCreate.
        assertTrue(Robolectric.buildActivity(FolderContainer.class, FolderLauncher.openIntent()).create().get().isFinishing());
    }

    /** The device with user 100 "KNOX", an ACTIVE folder container whose help was shown. */
    static Device knoxFolder() {
        Device device = Device.get();
        device.addContainer(100, "KNOX", true, PersonaState.ACTIVE);
        device.persona.getPersonaInfo(100).shownFolderHelp = true;
        return device;
    }

    /** The last broadcast sent with this action, or null. */
    static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Every match overwrites the last one, so the latest broadcast wins, and null means
            // none was sent.
            if (action.equals(sent.getAction())) last = sent;
        }
        return last;
    }

    static void resetCachedFlags() {
        try {
            for (String name : new String[] {"initFlag", "initFlag2"}) {
                java.lang.reflect.Field f = Utils.class.getDeclaredField(name);
                f.setAccessible(true);
                // Both static fields are set back to 0, so tests that change the container version
                // get fresh values rather than ones cached earlier.
                f.set(null, 0);
            }
        } catch (ReflectiveOperationException e) {
            // A reflective failure is rethrown unchecked so that the calling test fails at once.
            throw new IllegalStateException(e);
        }
    }
}
