/*
 * Stores per-persona launcher shortcuts in one SQLite table and keeps each persona's listOrder
 * values as a 0-based sequence. getInstance builds one shared helper and calls open. open first
 * tries to copy an older database file into place through the "rcp" system service, guarded by a
 * stored flag. It then opens the file through the nested SQLiteOpenHelper, so the table is created
 * or upgraded to version 5. Inserts, modifications, badge updates and name updates all match a row
 * by persona id, package name and shortcut name. Deletes renumber the remaining rows, and
 * drag-and-drop reordering loads the rows, shifts them in memory, then writes every order back in
 * one transaction.
 */
package com.sec.knox.foldercontainer.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PersonaManager;
import android.os.RCPManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.BaseColumns;
import android.util.Log;

import com.sec.knox.foldercontainer.KnoxLog;
import com.sec.knox.foldercontainer.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class KnoxSetupWizardDbHelper {

    private static final String TAG = "KnoxSetupWizardDbHelper";

    /**
     * Name of the database file; open copies the older database onto this same file name before
     * the helper opens it, so the two must match.
     */
    private static final String SW_DATABASE_FOR_4_1 = "KnoxFolderContainer.db";
    /**
     * Schema version given to the helper; onUpgrade has steps only from 3 and 4, so any other
     * older version goes to the drop-and-recreate branch.
     */
    private static final int DATABASE_VERSION_R = 5;

    /**
     * The column names below are declared in the same order as createTable, because
     * getShortcutInfo reads a full row by position 0 to 11.
     */
    private static final String SHORTCUTS_TABLE = "shortcuts";
    private static final String KEY_ROWID = "_id";
    private static final String KEY_PERSONA_ID = "personaId";
    private static final String KEY_SHORTCUT_PACKAGE = "packageName";
    private static final String KEY_SHORTCUT_NAME = "shortcutName";
    private static final String KEY_SHORTCUT_INTENT = "intent";
    private static final String KEY_SHORTCUT_CONTENT_INTENT = "contentIntent";
    private static final String KEY_SHORTCUT_COMMAND_TYPE = "commandType";
    private static final String KEY_SHORTCUT_URL = "uri";
    private static final String KEY_SHORTCUT_ORDER = "listOrder";
    private static final String KEY_SHORTCUT_ICON = "icon";
    private static final String KEY_SHORTCUT_BADGE_COUNT = "badgeCount";
    private static final String KEY_SHORTCUT_APP_NAME = "appName";

    /**
     * Preference file and key for the migration flag; a missing value reads as true, meaning the
     * copy is still pending.
     */
    private static final String DB_MIGRATION_FLAG = "DB_MIGRATION_FLAG";
    private static final String DB_MIGRATION_FLAG_KEY = "flag";
    private static final String ACTION_DB_MIGRATION_DONE = "com.sec.knox.foldercontainer.DB_MIGRATION_DONE";

    /**
     * Projection for checkDuplicatedShortcut, which needs only the row id.
     */
    String[] allField = {KEY_ROWID};
    /**
     * Shared working state for reOrderAfterDrop: getAllShortcutFromDb fills the list and both
     * indexes, reOrderList shifts orders inside it, and updateShortCutDb writes it back.
     */
    public ArrayList<ShortCutModel> allShortcutList;
    int sourceListIndex;
    int destListIndex;
    /**
     * Preference file in which open sets each existing persona id to true after a successful copy.
     */
    private final String APP_INFO_FROM_PKG = "APP_INFO_FROM_PKG";
    /**
     * Context
     **/
    private final Context mContext;

    /**
     * this provides access to the database
     **/
    private DatabaseHelper mDbHelper;
    /**
     * Writable database obtained in open; every query and update here uses it, so open must run
     * first, which getInstance does.
     */
    private SQLiteDatabase mDb;
    /**
     * Shared helper, created lazily by getInstance.
     */
    private static KnoxSetupWizardDbHelper instance = null;

    /**
     * Constructor for KnoxSetupWizardDbHelper
     *
     * @param ctx Context to use for creating DBHelper.
     */

    private KnoxSetupWizardDbHelper(Context ctx) {
        // Only the context is kept; the database stays closed until open is called.
        this.mContext = ctx;
    }

    /**
     * Upgrade step to schema 4: appends badgeCount, which existing rows receive as NULL.
     */
    public static void alterTableTo4(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + SHORTCUTS_TABLE
                + " ADD COLUMN " + KEY_SHORTCUT_BADGE_COUNT + " INTEGER");
    }

    /**
     * Upgrade step to schema 5: appends appName; running it after alterTableTo4 gives the same
     * column order as createTable.
     */
    public static void alterTableTo5(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + SHORTCUTS_TABLE
                + " ADD COLUMN " + KEY_SHORTCUT_APP_NAME + " TEXT");
    }

    /**
     * Called from onUpgrade for versions that have no step; every stored shortcut is lost.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + SHORTCUTS_TABLE);
    }

    public static void createTable(SQLiteDatabase db) {
        // Full version-5 schema. AUTOINCREMENT ids start at 1 and are not reused, which lets
        // checkDuplicatedShortcut read 0 as no match.
        String createShortcutsTableSQL = "CREATE TABLE "
                + SHORTCUTS_TABLE + " ("
                + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_PERSONA_ID + " INTEGER,"
                + KEY_SHORTCUT_PACKAGE + " TEXT,"
                + KEY_SHORTCUT_NAME + " TEXT,"
                + KEY_SHORTCUT_INTENT + " TEXT,"
                + KEY_SHORTCUT_CONTENT_INTENT + " TEXT,"
                + KEY_SHORTCUT_COMMAND_TYPE + " TEXT,"
                + KEY_SHORTCUT_URL + " TEXT,"
                + KEY_SHORTCUT_ORDER + " INTEGER,"
                + KEY_SHORTCUT_ICON + " BLOB,"
                + KEY_SHORTCUT_BADGE_COUNT + " INTEGER,"
                + KEY_SHORTCUT_APP_NAME + " TEXT"
                + ")";
        db.execSQL(createShortcutsTableSQL);

    }

    /**
     * Runs the migration before opening, so the helper opens and upgrades the copied file. A
     * RemoteException is printed and the database is still opened; returns this.
     */
    public KnoxSetupWizardDbHelper open() throws SQLException {
        try {
            // Defaults to true, so a device with no stored flag attempts the copy.
            boolean dbMigrationFlag = Utils.loadPreference(mContext, DB_MIGRATION_FLAG, DB_MIGRATION_FLAG_KEY, true);
            KnoxLog.d(TAG, "dbMigrationFlag : " + dbMigrationFlag);
            if (dbMigrationFlag) {
                RCPManager mRCP = (RCPManager) mContext.getSystemService("rcp");
                // Asks the "rcp" system service to copy the older database file onto this app's
                // database file, both for user 0; a return of 0 counts as success.
                int retVal = mRCP.copyFile(0,
                        "/data/data/com.sec.knox.knoxsetupwizardclient/databases/KnoxSetupWizard.db",
                        0, "/data/data/com.sec.knox.foldercontainer/databases/KnoxFolderContainer.db");
                // The flag is cleared only after a successful copy, so a failed copy is tried
                // again on the next open.
                if (retVal == 0) {
                    Utils.savePreference(mContext, DB_MIGRATION_FLAG, DB_MIGRATION_FLAG_KEY, false);
                    PersonaManager mPM = (PersonaManager) mContext.getSystemService("persona");
                    // Each existing persona gets APP_INFO_FROM_PKG set to true under its id as a
                    // string; for example, persona 100 is stored under the key "100".
                    if (mPM.getPersonas() != null) {
                        int[] ids = mPM.getPersonaIds();
                        if (ids != null && ids.length > 0) {
                            for (int i = 0; i < ids.length; i++) {
                                String personaId = Integer.toString(ids[i]);
                                Utils.savePreference(mContext, APP_INFO_FROM_PKG, personaId, true);
                                Log.d(TAG, "update " + APP_INFO_FROM_PKG + " " + personaId);
                            }
                        }
                    }

                    // Sent only after a successful copy, addressed to the owner user.
                    Intent migrationCompleteIntent = new Intent();
                    migrationCompleteIntent.setAction(ACTION_DB_MIGRATION_DONE);
                    mContext.sendBroadcastAsUser(migrationCompleteIntent, new UserHandle(
                            UserHandle.USER_OWNER));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The helper is created after the copy, so onCreate or onUpgrade runs against whatever
        // schema version the copied file carries.
        mDbHelper = new DatabaseHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();

        return this;
    }

    /**
     * The class lock makes concurrent first calls create and open a single instance; the context
     * from the first call stays in the static instance for every later caller.
     */
    public static KnoxSetupWizardDbHelper getInstance(Context context) {
        synchronized (KnoxSetupWizardDbHelper.class) {
            if (instance == null) {
                instance = new KnoxSetupWizardDbHelper(context);
                instance.open();
            }
        }
        return instance;
    }

    public boolean isDbMigrated() {
        // Inverse of the stored flag: true once a copy has succeeded.
        return !Utils.loadPreference(mContext, DB_MIGRATION_FLAG, DB_MIGRATION_FLAG_KEY, true);
    }

    /**
     * Plain insert with no duplicate check; returns the new row id, or -1 if the insert fails, as
     * SQLiteDatabase.insert does.
     */
    public long  createShortcut(ContentValues initialValues) {
        return mDb.insert(SHORTCUTS_TABLE, null, initialValues);
    }

    /**
     * Delete all shortcuts of the given persona
     *
     * @param personaId id of the persona whose shortcuts are deleted
     * @return number of deleted rows
     */
    public int deleteShortcuts(int personaId) {
        // Does not renumber, since no rows of that persona remain to renumber.
        return mDb.delete(SHORTCUTS_TABLE, KEY_PERSONA_ID + "=" + personaId, null);
    }

    /**
     * Return a Cursor over the shortcuts of the given persona
     *
     * @return Cursor over the persona's shortcuts
     * @throws SQLException
     */
    public Cursor fetchAllShortcuts(int personaId) throws SQLException {
        // Rows come back sorted by listOrder, so cursor position follows display order.
        return mDb.query(SHORTCUTS_TABLE, null,
                KEY_PERSONA_ID + "=" + personaId, null, null, null, KEY_SHORTCUT_ORDER);
    }

    public Cursor fetchAllShortcutsByPkg(String mPkg, int personaId) throws SQLException {
        // The package name is bound as an argument, and the persona id is concatenated as an int;
        // results are sorted by listOrder.
        return mDb.query(SHORTCUTS_TABLE, null,
                KEY_SHORTCUT_PACKAGE + "=? and "
                        + KEY_PERSONA_ID + "=" + personaId, new String[]{String.valueOf(mPkg)},
                null, null, KEY_SHORTCUT_ORDER);
    }

    /**
     * Return a Cursor over the list of all shortcuts in the database
     *
     * @return Cursor over all shortcuts
     * @throws SQLException
     */
    public Cursor fetchAllShortcuts() throws SQLException {
        KnoxLog.d(TAG, " fetch all shortcuts ");
        // Covers every persona, so rows of different personas that share a listOrder value come
        // out interleaved.
        return mDb.query(SHORTCUTS_TABLE, null, null, null, null, null, KEY_SHORTCUT_ORDER);
    }

    /**
     * Deletes the row only if it also belongs to the persona, then renumbers that persona's rows
     * to close the gap; returns 0 when the id and persona don't match.
     */
    public int deleteShortcut(int personaId, long rowId) {
        int result = mDb.delete(SHORTCUTS_TABLE, KEY_PERSONA_ID + "=" + personaId + " and " + KEY_ROWID + "=" + rowId, null);
        KnoxLog.d(TAG, "deleteShortcut / rowId= " + rowId);
        reOrderAfterRemove(personaId);
        return result;
    }

    /**
     * Deletes every row of the model's package in its persona, which can be several launcher
     * activities, then renumbers; a null model returns 0 without touching the table.
     */
    public int removeShortcut(ShortCutModel mModel) {
        int result = 0;
        if(mModel == null)return result;
        result = mDb.delete(SHORTCUTS_TABLE, KEY_PERSONA_ID + "=" + mModel.personaId + " and " + KEY_SHORTCUT_PACKAGE + "=?",
                new String[]{String.valueOf(mModel.packageName)});
        KnoxLog.d(TAG, mModel.personaId + " removeShortcut / packageName= " + mModel.packageName + "result: " + result);
        reOrderAfterRemove(mModel.personaId);
        return result;
    }

    public int removeShortcuts(int userId) {
        // Persona id 0 returns 0 with nothing deleted; any other id loses all its rows without
        // renumbering.
        if(userId == 0)return 0;
        return mDb.delete(SHORTCUTS_TABLE, KEY_PERSONA_ID + "=" + userId, null);
    }

    /**
     * Inserts when no row matches persona, package and shortcut name and returns the new row id.
     * Otherwise it updates the existing row through modifyShortcut and returns 0, the same value a
     * null model gives.
     */
    public long createShortcut(ShortCutModel mModel) {
        long rowId = 0;
        if(mModel == null)return rowId;
        // checkDuplicatedShortcut returns 0 when absent and -1 when present, so != -1 means a new
        // row.
        if (checkDuplicatedShortcut(mModel) != -1) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_PERSONA_ID, mModel.personaId);
            initialValues.put(KEY_SHORTCUT_PACKAGE, mModel.packageName);
            initialValues.put(KEY_SHORTCUT_NAME, mModel.shortcutName);
            initialValues.put(KEY_SHORTCUT_INTENT, mModel.intent);
            initialValues.put(KEY_SHORTCUT_CONTENT_INTENT, mModel.contentIntent);
            initialValues.put(KEY_SHORTCUT_COMMAND_TYPE, mModel.commandType);
            initialValues.put(KEY_SHORTCUT_URL, mModel.uri);
            // listOrder and badgeCount are set only on this insert path; modifyShortcut leaves
            // them as stored.
            initialValues.put(KEY_SHORTCUT_ORDER, mModel.order);
            // A null icon adds no key, so the new row's icon column stays NULL.
            writeBitmap(initialValues, mModel.icon);
            initialValues.put(KEY_SHORTCUT_BADGE_COUNT, mModel.badgeCount);
            initialValues.put(KEY_SHORTCUT_APP_NAME, mModel.appName);
            rowId = createShortcut(initialValues);
        } else {
            modifyShortcut(mModel);
        }
        KnoxLog.d(TAG, mModel.personaId + " createShortcut / packageName= " + mModel.packageName + " rowId: " + rowId);
        return rowId;

    }

    /**
     * Rewrites the text fields and app name of the matching row. listOrder and badgeCount keep
     * their values, and a null icon keeps the stored one. Returns -1 when no row matches, else the
     * number of rows updated.
     */
    public int modifyShortcut(ShortCutModel mModel) {
        int result = -1;
        // The same where clause and arguments serve both the existence query and the update, so
        // both address the same rows.
        String sq = KEY_PERSONA_ID + "=" + mModel.personaId + " and " + KEY_SHORTCUT_PACKAGE + "=? and " + KEY_SHORTCUT_NAME + "=?";
        String[] args = {String.valueOf(mModel.packageName), String.valueOf(mModel.shortcutName)};
        Cursor c = mDb.query(SHORTCUTS_TABLE, null, sq, args, null, null, BaseColumns._ID);
        if (c != null) {
            if (c.moveToFirst()) {
                ContentValues modifyValues = new ContentValues();
                modifyValues.put(KEY_PERSONA_ID, mModel.personaId);
                modifyValues.put(KEY_SHORTCUT_PACKAGE, mModel.packageName);
                modifyValues.put(KEY_SHORTCUT_NAME, mModel.shortcutName);
                modifyValues.put(KEY_SHORTCUT_INTENT, mModel.intent);
                modifyValues.put(KEY_SHORTCUT_CONTENT_INTENT, mModel.contentIntent);
                modifyValues.put(KEY_SHORTCUT_COMMAND_TYPE, mModel.commandType);
                modifyValues.put(KEY_SHORTCUT_URL, mModel.uri);
                writeBitmap(modifyValues, mModel.icon);
                modifyValues.put(KEY_SHORTCUT_APP_NAME, mModel.appName);
                result = mDb.update(SHORTCUTS_TABLE, modifyValues, sq, args);
            }
            c.close();
        }
        KnoxLog.d(TAG,mModel.personaId + " modifyShortcut / "+KEY_SHORTCUT_APP_NAME+"= " + mModel.appName );


        return result;

    }

    /**
     * Only badgeCount really changes, because persona, package and name are rewritten with the
     * values just matched; returns -1 if no row matches.
     */
    public int updateBadgeCount(ShortCutModel mModel) {
        int result = -1;
        String sq = KEY_PERSONA_ID + "=" + mModel.personaId + " and " + KEY_SHORTCUT_PACKAGE + "=? and " + KEY_SHORTCUT_NAME + "=?";
        String[] args = {String.valueOf(mModel.packageName), String.valueOf(mModel.shortcutName)};
        Cursor c = mDb.query(SHORTCUTS_TABLE, null, sq, args, null, null, BaseColumns._ID);
        if (c != null) {
            if (c.moveToFirst()) {
                ContentValues modifyValues = new ContentValues();
                modifyValues.put(KEY_PERSONA_ID, mModel.personaId);
                modifyValues.put(KEY_SHORTCUT_PACKAGE, mModel.packageName);
                modifyValues.put(KEY_SHORTCUT_NAME, mModel.shortcutName);
                modifyValues.put(KEY_SHORTCUT_BADGE_COUNT, mModel.badgeCount);
                result = mDb.update(SHORTCUTS_TABLE, modifyValues, sq, args);
            }
            c.close();
        }

        KnoxLog.d(TAG, mModel.personaId + " updateBadgeCount= " + mModel.badgeCount + " packageName= " + mModel.packageName + " shortcutName= " + mModel.shortcutName);

        return result;
    }

    /**
     * Changes only appName on matching rows; returns -1 when none match.
     */
    public int updateAppName(ShortCutModel mModel) {
        int result = -1;
        String sq = KEY_PERSONA_ID + "=" + mModel.personaId + " and " + KEY_SHORTCUT_PACKAGE + "=? and " + KEY_SHORTCUT_NAME + "=?";
        String[] args = {String.valueOf(mModel.packageName), String.valueOf(mModel.shortcutName)};
        Cursor c = mDb.query(SHORTCUTS_TABLE, null, sq, args, null, null, BaseColumns._ID);
        if (c != null) {
            if (c.moveToFirst()) {
                ContentValues modifyValues = new ContentValues();
                modifyValues.put(KEY_SHORTCUT_APP_NAME, mModel.appName);
                result = mDb.update(SHORTCUTS_TABLE, modifyValues, sq, args);
            }
            c.close();
        }
        KnoxLog.d(TAG, mModel.personaId + " updateAppName= " + mModel.appName + " packageName= " + mModel.packageName + " shortcutName= " + mModel.shortcutName);
        return result;
    }


    /**
     * Reads columns by position and expects a full-row cursor in createTable order, 0 _id through
     * 11 appName; a narrower or reordered projection would put values in the wrong fields.
     */
    public ShortCutModel getShortcutInfo(Cursor cursor) {
        ShortCutModel model = new ShortCutModel();
        model._id = cursor.getInt(0);
        model.personaId = cursor.getInt(1);
        model.packageName = cursor.getString(2);
        model.shortcutName = cursor.getString(3);
        model.intent = cursor.getString(4);
        model.contentIntent = cursor.getString(5);
        model.commandType = cursor.getString(6);
        model.uri = cursor.getString(7);
        model.order = cursor.getInt(8);
        // A NULL icon blob gives a null bitmap.
        model.icon = getBitmap(cursor.getBlob(9));
        model.badgeCount = cursor.getInt(10);
        model.appName = cursor.getString(11);
        return model;
    }

    /**
     * Lighter read for renumbering: takes only _id, personaId and listOrder and skips icon
     * decoding.
     */
    public ShortCutModel getShortcutInfoforReorder(Cursor cursor) {
        ShortCutModel model = new ShortCutModel();
        model._id = cursor.getInt(0);
        model.personaId = cursor.getInt(1);
        model.order = cursor.getInt(8);
        return model;
    }


    public int getShortcutCount(int personaId) {
        int count = 0;
        // count(0) counts every row of the persona; a persona with no rows gives 0.
        Cursor cn = mDb.query(SHORTCUTS_TABLE, new String[]{"count(0) "}, KEY_PERSONA_ID + "=" + personaId, null, null, null, null);
        if (cn != null) {
            if (cn.moveToFirst()) {
                count = cn.getInt(0);
            }
            cn.close();
            KnoxLog.i(TAG, "getShortcutCount(personaId): " + count + "(" + personaId + ")");
        }

        return count;
    }

    /**
     * Returns -1 when a matching row exists and 0 otherwise, never the row id. Because ids start
     * at 1, a dbId of 0 can only mean no row was found.
     */
    public long checkDuplicatedShortcut(ShortCutModel model) {
        long dbId = 0;
        Cursor mCursor = mDb.query(true, SHORTCUTS_TABLE, allField, KEY_PERSONA_ID + "=" + model.personaId + " and " + KEY_SHORTCUT_PACKAGE + "=? and " + KEY_SHORTCUT_NAME + "=?",
                new String[]{String.valueOf(model.packageName), String.valueOf(model.shortcutName)}, null, null, null, null);

        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                dbId = mCursor.getInt(0);
            }
            mCursor.close();
        }
        KnoxLog.d(TAG, model.personaId + " checkDuplicatedShortcut / packageName= " + model.packageName + " dbId: " + dbId);
        if (dbId != 0) {
            return -1;
        } else {
            return dbId;
        }
    }


    /**
     * @param bitmap
     * @return The Java-written image data, null if failure.
     */
    byte[] flattenBitmap(Bitmap bitmap) {
        // Try go guesstimate how much space the icon will take when serialized
        // to avoid unnecessary allocations/copies during the write.
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;
        // For example, a 96×96 icon reserves 96*96*4 = 36864 bytes, four bytes per pixel.
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);

        try {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

            // On failure this method returns null, and writeBitmap then stores the icon as NULL.
            return out.toByteArray();
        } catch (IOException e) {
            KnoxLog.w("Favorite", "Could not write icon");
            return null;
        }
    }

    public void writeBitmap(ContentValues values, Bitmap bitmap) {
        // A null bitmap leaves the key out entirely, so an update keeps the stored icon while an
        // insert leaves it NULL.
        if (bitmap != null) {
            byte[] data = flattenBitmap(bitmap);
            values.put(KEY_SHORTCUT_ICON, data);
        }
    }

    /**
     * @return The deserialized bitmap or null if the image data could not be read.
     */
    Bitmap getBitmap(byte[] data) {
        Bitmap b = null;

        if (data != null) {
            // decodeByteArray returns null for bytes it cannot decode, so callers can receive a
            // null icon either way.
            b = BitmapFactory.decodeByteArray(data, 0, data.length);

            return b;
        }
        return b;
    }

	/*
     * Order Re-allocation Functions
	 */

    public void reOrderAfterRemove(int personaId) {
        // Renumbers the persona's rows to 0..n-1 following their current listOrder; for example,
        // orders 0, 2, 3 left after a delete become 0, 1, 2. Any exception ends the renumbering
        // quietly, and the cursor is still closed.
        Cursor cursor = null;
        ShortCutModel mModel = new ShortCutModel();
        ArrayList<ShortCutModel> shortcutOrderList = new ArrayList<ShortCutModel>();
        try {
            cursor = mDb.query(SHORTCUTS_TABLE, null, KEY_PERSONA_ID + "=" + personaId, null, null, null, KEY_SHORTCUT_ORDER);
            while (cursor.moveToNext()) {
                ShortCutModel scModel = getShortcutInfoforReorder(cursor);
                shortcutOrderList.add(scModel);
                // ShortCutModel defines no equals, so indexOf finds the just-appended model by
                // identity, and i is its position in the sorted list.
                int i = shortcutOrderList.indexOf(scModel);
                updateShortCutOrder(scModel, i);
            }
        } catch (Exception e) {
            return;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

    }


    public void updateShortCutOrder(ShortCutModel mModel, int i) {
        // Matches by both row id and persona, so rows of other personas are never touched.
        String sq = KEY_ROWID + "='" + mModel._id + "' and " + KEY_PERSONA_ID + "=" + mModel.personaId;
        Cursor c = mDb.query(SHORTCUTS_TABLE, null, sq, null, null, null, BaseColumns._ID);
        if (c != null) {
            if (c.moveToFirst()) {
                ContentValues modifyValues = new ContentValues();
                // The order is stored as text; the column's INTEGER affinity turns numeric text
                // such as "2" back into an integer.
                modifyValues.put(KEY_SHORTCUT_ORDER, i + "");
                mDb.update(SHORTCUTS_TABLE, modifyValues, sq, null) ;
            }
            c.close();
        }

    }

    /* Reordering after drag and drop */

    public void reOrderAfterDrop(long sourceID, long destID, int personaId) {
        // Moves the row with id sourceID to destID's position within the persona and shifts the
        // rows in between by one. The three steps must run in this order because they share
        // allShortcutList and the two index fields.
        KnoxLog.i(TAG, "Time:" + System.currentTimeMillis());
        getAllShortcutFromDb(sourceID, destID, personaId);
        KnoxLog.i(TAG, "Time:" + System.currentTimeMillis());
        reOrderList();
        KnoxLog.i(TAG, "Time:" + System.currentTimeMillis());
        updateShortCutDb();
        KnoxLog.i(TAG, "Time:" + System.currentTimeMillis());
    }

    /**
     * Loads the persona's rows sorted by listOrder, sets each order to its list position in
     * memory, and records the positions of sourceID and destID. If either id is absent, its index
     * keeps the previous call's value; on an exception the list stays partly filled.
     */
    private void getAllShortcutFromDb(long sourceID, long destID, int personaId) {
        if (allShortcutList != null) {
            allShortcutList.clear();
        }

        // Any list held from a previous call is emptied before being replaced.
        allShortcutList = new ArrayList<ShortCutModel>();
        int currentOrder = 0;
        Cursor cursor = null;
        ShortCutModel currentShortCutModel;
        try {
            cursor = mDb.query(SHORTCUTS_TABLE, null, KEY_PERSONA_ID + "=" + personaId, null, null, null, KEY_SHORTCUT_ORDER);
            while (cursor.moveToNext()) {
                currentShortCutModel = getShortcutInfoforReorder(cursor);
                allShortcutList.add(currentShortCutModel);
                // Using positions flattens gaps or repeats in the stored listOrder to 0..n-1
                // before shifting.
                setShortCutOrder(currentShortCutModel, currentOrder);
                if (currentShortCutModel._id == sourceID)
                    sourceListIndex = currentOrder;
                if (currentShortCutModel._id == destID)
                    destListIndex = currentOrder;
                currentOrder++;
            }
        } catch (Exception e) {
            return;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    private void setShortCutOrder(ShortCutModel shortCutModel, int order) {
        shortCutModel.order = order;
    }

    /**
     * Example with A,B,C,D at orders 0..3: dragging A (0) onto C (2) gives A order 2 and B,C
     * orders 0,1, so B,C,A,D. Dragging D (3) onto B (1) gives D order 1 and B,C orders 2,3, so
     * A,D,B,C. Equal indexes take the else branch and change nothing.
     */
    private void reOrderList() {
        if (sourceListIndex < destListIndex) {
            // The destination's order is read before the loop changes it, and it equals
            // destListIndex because orders were just set to positions.
            allShortcutList.get(sourceListIndex).order = allShortcutList.get(destListIndex).order;
            for (int i = (sourceListIndex + 1); i <= destListIndex; i++) {
                allShortcutList.get(i).order--;
            }
        } else {
            allShortcutList.get(sourceListIndex).order = allShortcutList.get(destListIndex).order;
            for (int i = destListIndex; i < sourceListIndex; i++) {
                allShortcutList.get(i).order++;
            }

        }
    }

    /**
     * Writes every entry's order back in one transaction, reusing one ContentValues whose single
     * key is overwritten each pass; rows are matched by _id alone.
     */
    private void updateShortCutDb() {
        ContentValues values = new ContentValues();
        mDb.beginTransaction();
        for (ShortCutModel shortModel : allShortcutList) {
            values.put(KEY_SHORTCUT_ORDER, shortModel.order + "");
            mDb.update(SHORTCUTS_TABLE, values, KEY_ROWID + "=" + shortModel._id, null);
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();

    }

    /**
     * Replaces only the icon. A model with no icon leaves the row as it is.
     */
    public int updateApptrayIcon(ShortCutModel mModel) {
        // Returns -1 when no row matches or the model has no icon, else the number of rows
        // updated.
        int result = -1;
        String sq = KEY_PERSONA_ID + "=" + mModel.personaId + " and " + KEY_SHORTCUT_PACKAGE + "=? and " + KEY_SHORTCUT_NAME + "=?";
        String[] args = {String.valueOf(mModel.packageName), String.valueOf(mModel.shortcutName)};
        Cursor c = mDb.query(SHORTCUTS_TABLE, null, sq, args, null, null, BaseColumns._ID);
        if (c != null) {
            if (c.moveToFirst() && mModel.icon != null) {
                ContentValues modifyValues = new ContentValues();
                writeBitmap(modifyValues, mModel.icon);
                result = mDb.update(SHORTCUTS_TABLE, modifyValues, sq, args);
            }
            c.close();
        }
        return result;
    }

    /**
     * Opens the database file at version 5 and builds the full table when the file is new.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, SW_DATABASE_FOR_4_1, null, DATABASE_VERSION_R);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // This message is logged on every upgrade path, but only the final branch drops data.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Versions 3 and 4 are upgraded in place by adding columns; for example, 3→5 adds
            // badgeCount and then appName. Any other starting version drops the table and
            // recreates it empty.
            if (oldVersion == 3) {
                if (newVersion == 4) {
                    alterTableTo4(db);
                } else if (newVersion == 5) {
                    alterTableTo4(db);
                    alterTableTo5(db);
                }
            } else if (oldVersion == 4) {
                if (newVersion == 5) {
                    alterTableTo5(db);
                }
            } else {

                dropTable(db);
                onCreate(db);
            }

        }

    }

}
