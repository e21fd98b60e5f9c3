/*
 * Drives ShortcutReceiver with broadcasts and checks what lands in the app's shortcut database and
 * shared preferences. Every test starts from a fresh Device with folder container 100 ACTIVE and
 * Notes and Mail installed for it. send() idles the main looper after each broadcast, so the
 * receiver has run before any assertion. rows() and orders() read the database back through
 * KnoxSetupWizardDbHelper. writeOldDatabase and setInstance let the upgrade and boot tests hand
 * the helper an older file.
 */
package com.sec.knox.foldercontainer;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PersonaState;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PersonaManager;

import com.sec.knox.foldercontainer.db.KnoxSetupWizardDbHelper;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ShortcutReceiver through its manifest filters, and the database. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private Device device;
    private Application app;

    @Before
    public void setUp() {
        device = Device.get();
        app = RuntimeEnvironment.getApplication();
        device.addContainer(100, "KNOX", true, PersonaState.ACTIVE);
        device.installApp("com.example.notes", "Notes", false, 0, 100);
        device.installApp("com.example.mail", "Mail", false, 0, 100);
    }

    /**
     * sendBroadcast only queues delivery on the main looper; idling it runs the receiver before
     * the caller's asserts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private KnoxSetupWizardDbHelper db() {
        return KnoxSetupWizardDbHelper.getInstance(app);
    }

    /**
     * One entry per row of USER in cursor order, written as shortcutName#badgeCount, so a new row
     * without a badge reads for example com.example.mail.Main#-1.
     */
    private List<String> rows(int user) {
        List<String> names = new ArrayList<String>();
        try (Cursor c = db().fetchAllShortcuts(user)) {
            while (c.moveToNext()) {
                names.add(db().getShortcutInfo(c).shortcutName + "#" + db().getShortcutInfo(c).badgeCount);
            }
        }
        return names;
    }

    private boolean refreshSent() {
        return FolderContainerTest.lastBroadcast("com.sec.knox.action.REFRESH_VIEW") != null;
    }

    /**
     * ACTION is appended to com.sec.knox.action., and the event is always for user 100.
     */
    private Intent packageEvent(String action, String pkg) {
        return new Intent("com.sec.knox.action." + action).putExtra("pkgName", pkg).putExtra("currentUserId", 100);
    }

    private boolean pref(String file, String key) {
        return app.getSharedPreferences(file, 0).contains(key);
    }

    @Test
    public void containerLifecycle() {
        // The flag is set to 1 first, so the 0 read below shows that adding container 101 cleared
        // it.
        app.getSharedPreferences("shortcut", 0).edit().putInt("createShortcuti", 1).commit();
        device.addContainer(101, "KNOX", false, PersonaState.ACTIVE);
        send(new Intent("android.intent.action.MANAGED_PROFILE_ADDED").putExtra(Intent.EXTRA_USER_HANDLE, 101));
        assertEquals(0, app.getSharedPreferences("shortcut", 0).getInt("createShortcuti", -1));
        // With the shortcut package installed for user 0, adding folder container 100 asks for its
        // removal; the shadow package manager lists a package as deleted only after its pending
        // uninstall callbacks run.
        device.installApp("com.sec.knox.shortcuti", "Shortcut", false, 0);
        send(new Intent("android.intent.action.MANAGED_PROFILE_ADDED").putExtra(Intent.EXTRA_USER_HANDLE, 100));
        shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
        assertTrue(shadowOf(app.getPackageManager()).getDeletedPackages().contains("com.sec.knox.shortcuti"));

        // USER_ADDED for user 150 stores both per-user keys, while user 10 gets no
        // FOLDER_FIRST_LAUNCH key; USER_REMOVED for 150 drops both.
        send(new Intent("android.intent.action.USER_ADDED").putExtra(Intent.EXTRA_USER_HANDLE, 150));
        send(new Intent("android.intent.action.USER_ADDED").putExtra(Intent.EXTRA_USER_HANDLE, 10));
        assertTrue(pref("APP_INFO_FROM_PKG", "150") && pref("FOLDER_FIRST_LAUNCH", "150"));
        assertFalse(pref("FOLDER_FIRST_LAUNCH", "10"));
        send(new Intent("android.intent.action.USER_REMOVED").putExtra(Intent.EXTRA_USER_HANDLE, 150));
        assertFalse(pref("APP_INFO_FROM_PKG", "150") || pref("FOLDER_FIRST_LAUNCH", "150"));

        // One row for Notes: a layout change keeps it while user 100 is a folder container, and
        // drops the user's rows once the persona info says it is not.
        Utils.addPackage(app, "com.example.notes", 100);
        send(new Intent("com.sec.knox.action.KNOX_LAYOUT_CHANGED").putExtra(Intent.EXTRA_USER_HANDLE, 100));
        assertEquals(1, rows(100).size());
        device.persona.getPersonaInfo(100).isLightWeightContainer = false;
        send(new Intent("com.sec.knox.action.KNOX_LAYOUT_CHANGED").putExtra(Intent.EXTRA_USER_HANDLE, 100));
        assertEquals(0, rows(100).size());

        // Removing user 100 clears its rows and its first-launch key and sends the
        // uninstall-shortcut broadcast.
        Utils.addPackage(app, "com.example.notes", 100);
        send(new Intent("android.intent.action.USER_REMOVED").putExtra(Intent.EXTRA_USER_HANDLE, 100));
        assertEquals(0, rows(100).size());
        assertFalse(pref("FOLDER_FIRST_LAUNCH", "100"));
        assertTrue(FolderContainerTest.lastBroadcast(KnoxShortcutUtil.ACTION_UNINSTALL_SHORTCUT) != null);
    }

    @Test
    public void packageChangesKeepTheRowsInStep() throws Exception {
        // An added package gets a row for its launcher activity Main with badge -1, and a refresh
        // broadcast goes out.
        send(packageEvent("PACKAGE_ADDED", "com.example.mail"));
        assertEquals(Arrays.asList("com.example.mail.Main#-1"), rows(100));
        assertTrue(refreshSent());

        // The update keeps Main's stored badge 3 and appends the new launcher activity Inbox after
        // it with -1; once Inbox is gone, the next update drops only Inbox's row.
        db().updateBadgeCount(badge("com.example.mail", "com.example.mail.Main", 3));
        android.content.ComponentName inbox = new android.content.ComponentName("com.example.mail", "com.example.mail.Inbox");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(inbox);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(inbox, launcher);
        send(packageEvent("PACKAGE_UPDATED", "com.example.mail"));
        assertEquals(Arrays.asList("com.example.mail.Main#3", "com.example.mail.Inbox#-1"), rows(100));
        shadowOf(app.getPackageManager()).removeActivity(inbox);
        send(packageEvent("PACKAGE_UPDATED", "com.example.mail"));
        assertEquals(Arrays.asList("com.example.mail.Main#3"), rows(100));

        // Disabling Mail for user 100 and sending PACKAGE_CHANGED removes its row.
        device.packages.setApplicationEnabledSetting("com.example.mail",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0, 100, null);
        send(packageEvent("PACKAGE_CHANGED", "com.example.mail"));
        assertEquals(0, rows(100).size());

        // Notes added and then removed leaves the table empty again.
        send(packageEvent("PACKAGE_ADDED", "com.example.notes"));
        send(packageEvent("PACKAGE_REMOVED", "com.example.notes"));
        assertEquals(0, rows(100).size());
    }

    @Test
    public void noRefreshWhileTheFolderInstalls() {
        // With Utils.insideCall set, the row is still written but no refresh broadcast goes out;
        // Device.reset sets the flag back to false before the next test.
        Utils.insideCall = true;
        send(packageEvent("PACKAGE_ADDED", "com.example.mail"));
        assertEquals(1, rows(100).size());
        assertFalse(refreshSent());
    }

    /**
     * A ShortCutModel for user 100 that names one activity and a badge count, used for the
     * helper's update and duplicate checks.
     */
    private static com.sec.knox.foldercontainer.db.ShortCutModel badge(String pkg, String cls, int count) {
        com.sec.knox.foldercontainer.db.ShortCutModel model = new com.sec.knox.foldercontainer.db.ShortCutModel();
        model.personaId = 100;
        model.packageName = pkg;
        model.shortcutName = cls;
        model.badgeCount = count;
        return model;
    }

    @Test
    public void badgeUpdatesCountsAndAddsVerifiedRows() {
        // Notes has a row before the update, Mail is installed for user 100 without a row, and
        // com.example.gone is not installed at all.
        Utils.addPackage(app, "com.example.notes", 100);
        Bundle data = new Bundle();
        data.putStringArray("pkg_names", new String[] {"com.example.notes", "com.example.mail", "com.example.gone"});
        data.putStringArray("class_names", new String[] {"com.example.notes.Main", "com.example.mail.Main", "com.example.gone.Main"});
        data.putIntArray("counts", new int[] {4, 2, 9});
        data.putInt("UserId", 100);
        send(new Intent("com.sec.knox.action.badge_update").putExtra("com.sec.knox.bridge.BadgeData", data));
        // Notes takes count 4, Mail gets a new row with 2, and the uninstalled package gets no
        // row, so the three parallel arrays yield two rows.
        assertEquals(Arrays.asList("com.example.notes.Main#4", "com.example.mail.Main#2"), rows(100));
    }

    @Test
    public void bootCopiesTheOldDatabaseFlagsRescansAndMigratesShortcuts() {
        // The old setup-wizard database is written at the file that device.rcp.hostFile gives for
        // its path, as a version 3 table with two rows for user 100.
        File old = device.rcp.hostFile("/data/data/com.sec.knox.knoxsetupwizardclient/databases/KnoxSetupWizard.db");
        writeOldDatabase(old, 3);
        // The container version is set to 2.3.0 before boot; Device.reset leaves it at 2.5.0
        // otherwise.
        PersonaManager.setKnoxContainerVersion(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_3_0);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Boot copies both old rows with badge 0, marks the database migrated, sets the user's
        // APP_INFO_FROM_PKG flag and announces DB_MIGRATION_DONE.
        assertEquals(Arrays.asList("com.example.notes.Main#0", "Settings#0"), rows(100));
        assertTrue(db().isDbMigrated());
        assertTrue(app.getSharedPreferences("APP_INFO_FROM_PKG", 0).getBoolean("100", false));
        assertTrue(FolderContainerTest.lastBroadcast("com.sec.knox.foldercontainer.DB_MIGRATION_DONE") != null);
        // Only the Notes row is handed on for shortcut migration; the Settings row is not.
        Intent migration = FolderContainerTest.lastBroadcast("com.sec.knox.action.SHORTCUT_MIGRATION_FOR_2_3_0");
        ArrayList<Bundle> moved = migration.getParcelableArrayListExtra("shortcutInfo");
        assertEquals(1, moved.size());
        assertEquals("com.example.notes.Main", moved.get(0).getString("shortcutName"));

        // SHORTCUT_MIGRATION_DONE removes the saved folder name and records that the 2.3.0
        // migration is done.
        app.getSharedPreferences("ShortcutFolderName", 0).edit().putString("knox1", "KNOX").commit();
        send(new Intent("com.sec.knox.action.SHORTCUT_MIGRATION_DONE"));
        assertFalse(pref("ShortcutFolderName", "knox1"));
        assertTrue(KnoxShortcutUtil.getInstance(app).getIsShortcutMigrationFor_2_3_0_Done());
    }

    @Test
    public void bootFlagsAContainerWhoseRowsDifferFromItsApps() {
        // The migration flag is preset to false, and the hidden package installed as a system app
        // for user 100 must not count as a difference: with rows for Notes and Mail alone, the
        // first boot leaves APP_INFO_FROM_PKG unset.
        app.getSharedPreferences("DB_MIGRATION_FLAG", 0).edit().putBoolean("flag", false).commit();
        device.installApp(KnoxSettingsConfig.defaultHiddenPkg[0], "Switcher", true, 0, 100);
        Utils.addPackage(app, "com.example.notes", 100);
        Utils.addPackage(app, "com.example.mail", 100);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(pref("APP_INFO_FROM_PKG", "100"));

        // Once Mail's row is gone, the rows no longer match the user's apps, and the next boot
        // sets APP_INFO_FROM_PKG for user 100 to true.
        Utils.removePackage(app, "com.example.mail", 100);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(app.getSharedPreferences("APP_INFO_FROM_PKG", 0).getBoolean("100", false));
    }

    @Test
    public void localeChangeStoresFreshLabels() {
        Utils.addPackage(app, "com.example.notes", 100);
        // The activity label changes after the row was stored, so the locale change must rewrite
        // appName from the package manager and ask for a refresh.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName("com.example.notes", "com.example.notes.Main")).nonLocalizedLabel = "Notizen";
        send(new Intent("com.sec.knox.action.LOCALE_CHANGED").putExtra("currentUserId", 100));
        try (Cursor c = db().fetchAllShortcuts(100)) {
            c.moveToFirst();
            assertEquals("Notizen", db().getShortcutInfo(c).appName);
        }
        assertTrue(refreshSent());
    }

    @Test
    public void olderDatabasesUpgradeWithTheirRows() {
        // Each pass writes an older schema to the helper's own file: version 4 with the badgeCount
        // column and version 3 without it. Clearing the singleton lets the next getInstance open
        // that file and upgrade it, keeping both rows with badge 0.
        for (int version : new int[] {3, 4}) {
            File file = app.getDatabasePath("KnoxFolderContainer.db");
            writeOldDatabase(file, version);
            setInstance(null);
            assertEquals(Arrays.asList("com.example.notes.Main#0", "Settings#0"), rows(100));
            // The singleton is cleared again and the file deleted, so the next version starts from
            // a new file.
            setInstance(null);
            file.delete();
        }
    }

    @Test
    public void databaseRules() {
        device.installApp("com.example.clock", "Clock", false, 0, 100);
        for (String pkg : new String[] {"com.example.notes", "com.example.mail", "com.example.clock"}) {
            Utils.addPackage(app, pkg, 100);
        }
        // checkDuplicatedShortcut gives -1 for an activity that already has a row and 0 for one
        // that has none.
        assertEquals(-1, db().checkDuplicatedShortcut(badge("com.example.mail", "com.example.mail.Main", 0)));
        assertEquals(0, db().checkDuplicatedShortcut(badge("com.example.mail", "com.example.mail.Other", 0)));
        db().updateApptrayIcon(badge("com.example.mail", "com.example.mail.Main", 0));

        // reOrderAfterDrop moves the first row to the third place and the others shift up, so
        // Mail, Clock, Notes end with listOrder 0, 1, 2.
        long[] ids = new long[3];
        try (Cursor c = db().fetchAllShortcuts(100)) {
            for (int i = 0; c.moveToNext(); i++) ids[i] = db().getShortcutInfo(c)._id;
        }
        db().reOrderAfterDrop(ids[0], ids[2], 100);
        assertEquals(Arrays.asList("com.example.mail.Main#-1", "com.example.clock.Main#-1", "com.example.notes.Main#-1"),
                rows(100));
        assertEquals(Arrays.asList(0, 1, 2), orders());

        // Removing Clock's row closes the gap, leaving orders 0 and 1.
        Utils.removePackage(app, "com.example.clock", 100);
        assertEquals(Arrays.asList(0, 1), orders());

        assertEquals(0, db().removeShortcuts(0));
    }

    private List<Integer> orders() {
        List<Integer> orders = new ArrayList<Integer>();
        try (Cursor c = db().fetchAllShortcuts(100)) {
            while (c.moveToNext()) orders.add(c.getInt(c.getColumnIndex("listOrder")));
        }
        return orders;
    }

    /**
     * setVersion records the schema version so the helper opening the file sees it as older;
     * version 4 differs from 3 only by the badgeCount column.
     */
    private static void writeOldDatabase(File file, int version) {
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE shortcuts (_id INTEGER PRIMARY KEY AUTOINCREMENT, personaId INTEGER,"
                + " packageName TEXT, shortcutName TEXT, intent TEXT, contentIntent TEXT, commandType TEXT,"
                + " uri TEXT, listOrder INTEGER, icon BLOB" + (version == 4 ? ", badgeCount INTEGER)" : ")"));
        old.execSQL("INSERT INTO shortcuts (personaId, packageName, shortcutName, listOrder) VALUES"
                + " (100, 'com.example.notes', 'com.example.notes.Main', 0),"
                + " (100, 'com.android.settings', 'Settings', 1)");
        old.setVersion(version);
        old.close();
    }

    /**
     * Writes the helper's private static instance field by reflection; null lets the next
     * getInstance build a new helper over the current file.
     */
    private static void setInstance(Object value) {
        try {
            java.lang.reflect.Field f = KnoxSetupWizardDbHelper.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
