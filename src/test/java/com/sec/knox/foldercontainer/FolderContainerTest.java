package com.sec.knox.foldercontainer;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FolderContainerTest {
    private Device device;

    @Before
    public void setUp() {
        device = Device.get();
        device.addContainer(100, "KNOX", true, PersonaState.ACTIVE);
    }

    private FolderContainer open() {
        return Robolectric.buildActivity(FolderContainer.class, FolderLauncher.openIntent()).setup().get();
    }

    static List<String> gridNames(FolderContainer folder) {
        ListAdapter grid = folder.mGridMain.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            names.add(((KnoxAppInfo) grid.getItem(i)).getName());
        }
        return names;
    }

    /** F1: the container's launchable apps, a hidden package left out, stored as rows. */
    @Test
    public void openShowsAndStoresTheContainersApps() {
        device.installApp("com.example.notes", "Notes", false, 0, 100);
        device.installApp("com.example.mail", "Mail", false, 100);
        device.installApp(KnoxSettingsConfig.defaultHiddenPkg[0], "Switcher", true, 0, 100);
        device.installApp("com.example.maps", "Maps", false, 0);

        FolderContainer folder = open();

        assertEquals(Arrays.asList("Mail", "Notes"), gridNames(folder));
        List<String> stored = new ArrayList<String>();
        try (Cursor rows = KnoxSetupWizardDbHelper.getInstance(folder).fetchAllShortcuts(100)) {
            while (rows.moveToNext()) {
                stored.add(KnoxSetupWizardDbHelper.getInstance(folder).getShortcutInfo(rows).packageName);
            }
        }
        assertEquals(2, stored.size());
        assertEquals(true, stored.containsAll(Arrays.asList("com.example.notes", "com.example.mail")));
    }
}
