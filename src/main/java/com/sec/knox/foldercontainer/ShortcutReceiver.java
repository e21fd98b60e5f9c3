/*
 * Reacts to broadcasts about container users, packages, badges, layout and boot, and keeps a
 * per-container shortcut database and per-user preference flags in step with them. onReceive
 * resets the shared fields (context, database helper, shortcut utility, persona and package
 * service handles) on every delivery, then picks one branch by the intent action. The private
 * helpers read those fields, so they rely on onReceive having set them first. On boot or database
 * migration it compares each container's stored shortcut count with its visible launcher
 * activities and flags mismatches; it may then send all stored shortcuts once in a migration
 * broadcast. A later migration-done broadcast deletes the stored shortcuts and marks the migration
 * finished.
 */
package com.sec.knox.foldercontainer;

import android.app.enterprise.IDevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import com.sec.knox.foldercontainer.db.KnoxSetupWizardDbHelper;
import com.sec.knox.foldercontainer.db.ShortCutModel;

import java.util.ArrayList;
import java.util.List;

public class ShortcutReceiver extends BroadcastReceiver {

    /**
     * Shared shortcut helper, taken again from KnoxShortcutUtil.getInstance on each delivery.
     */
    KnoxShortcutUtil mShortcutUtil;

    /**
     * Shortcut database helper, set on each delivery; on boot it may be replaced by the value
     * returned from open().
     */
    KnoxSetupWizardDbHelper mDbHelper;

    private final String ACTION_BADGE_UPDATE = "com.sec.knox.action.badge_update";

    private final String ACTION_KNOX_LAYOUT_CHANGED = "com.sec.knox.action.KNOX_LAYOUT_CHANGED";

    private final String ACTION_MANAGED_PROFILE_ADDED = "android.intent.action.MANAGED_PROFILE_ADDED";

    private final String ACTION_USER_ADDED = "android.intent.action.USER_ADDED";

    private final String ACTION_USER_REMOVED = "android.intent.action.USER_REMOVED";

    private final String ACTION_SHORTCUT_MIGRATION = "com.sec.knox.action.SHORTCUT_MIGRATION_FOR_2_3_0";

    private final String ACTION_SHORTCUT_MIGRATION_DONE = "com.sec.knox.action.SHORTCUT_MIGRATION_DONE";

    /**
     * Preference key whose flag, stored per user under the user id as a string, is set to true
     * when a user is added or when its stored shortcut count differs from its visible launcher
     * activities.
     */
    private final String APP_INFO_FROM_PKG = "APP_INFO_FROM_PKG";

    /**
     * Preference key set to true for a newly added user in init and removed again in clearData.
     */
    private final String FOLDER_FIRST_LAUNCH = "FOLDER_FIRST_LAUNCH";

    /**
     * Context of the latest delivery; the helpers use it for preferences, app labels and the
     * refresh broadcasts.
     */
    Context mContext;

    /**
     * Persona service handle, looked up under the "persona" service name on each delivery.
     */
    PersonaManager mPM;


    @Override
    public void onReceive(Context context, Intent intent) {
        // These fields are assigned before any dispatch because the branches and the private
        // helpers below read them instead of taking parameters.
        mContext = context;
        mDbHelper = KnoxSetupWizardDbHelper.getInstance(context);
        mShortcutUtil = KnoxShortcutUtil.getInstance(context);

        mPM = (PersonaManager) context.getSystemService("persona");
        // Binder interface to the package service, used because its queries here take an explicit
        // user id.
        iPM = IPackageManager.Stub.asInterface(ServiceManager
                .getService("package"));

        // A null intent is ignored. All branches sit inside one try, so an exception in any
        // handler is only printed and the rest of that handler is skipped.
        if (intent != null) {
            Log.d("ShortcutReceiver", " onReceive() intent: "
                    + intent.getAction());
            try {
                if (ACTION_MANAGED_PROFILE_ADDED.equals(intent.getAction())) {
                    KnoxLog.d("ShortcutReceiver", "ACTION_MANAGED_PROFILE_ADDED() comming!!!!!");
                    // A missing user handle yields -1, which is passed on without a check.
                    int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1);
                    mShortcutUtil.addContainer(userId);
                } else if (ACTION_USER_ADDED.equals(intent.getAction())) {
                    KnoxLog.d("ShortcutReceiver", "ACTION_USER_ADDED() comming!!!!!");
                    int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1);
                    // container user ids start at 100
                    if(userId >= 100) {
                        // For user id 100, init stores true under both preference keys with the
                        // key "100".
                        init(userId);
                    }
                } else if (ACTION_USER_REMOVED.equals(intent.getAction())) {
                    KnoxLog.d("ShortcutReceiver", "ACTION_USER_REMOVED() comming!!!!!");
                    int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1);
                    mShortcutUtil.removeContainer(userId);
                } else if (ACTION_BADGE_UPDATE.equals(intent.getAction())) {
                    onUpdateBadgeCount(intent);
                } else if (ACTION_KNOX_LAYOUT_CHANGED.equals(intent.getAction())) {
                    KnoxLog.d("ShortcutReceiver", "ACTION_KNOX_LAYOUT_CHANGED");
                    int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1);
                    // Lightweight containers keep their data; for any other layout, clearData
                    // removes the user's stored shortcuts and both preference flags.
                    PersonaInfo personaInfo = mPM.getPersonaInfo(userId);
                    if(personaInfo.isLightWeightContainer){
                        Log.d("ShortcutReceiver", "layout changed to lwc "+userId);
                    }else{
                        Log.d("ShortcutReceiver", "layout changed to launcher "+userId);
                        clearData(userId);
                    }

                } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                        || "com.sec.knox.foldercontainer.DB_MIGRATION_DONE".equals(intent.getAction())) {
                    
                    // If the helper reports its database as not migrated, open() is called and its
                    // return value replaces the field before the counts below are read.
                    if(!mDbHelper.isDbMigrated()){
                        mDbHelper=mDbHelper.open();
                    }
                    if(mPM.getPersonas()!=null){
                        int[] containerLists = mPM.getPersonaIds();
                        // For each container, the stored shortcut count is compared with the
                        // number of launcher activities the folder would show; the two timing logs
                        // bracket this loop.
                        if(containerLists!=null && containerLists.length>0){
                            Log.i("ShortcutReceiver", "valid check Time 1:"+System.currentTimeMillis());
                            IDevicePolicyManager dpm = IDevicePolicyManager.Stub.asInterface(ServiceManager
                                    .getService(Context.DEVICE_POLICY_SERVICE));
                            for(int i=0; i<containerLists.length; i++){
                                int countShortcut = mDbHelper.getShortcutCount(containerLists[i]);
                                
                                int countVisiblePkg = 0;
                                Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                                launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                // Counts launcher activities, not packages: a package with two
                                // launcher entries adds two.
                                List<ResolveInfo> appList = iPM.queryIntentActivities(launcherIntent, null, 0,containerLists[i]).getList();
                                int appCount = appList.size();

                                // Browser policy is read once per container and applies to every
                                // activity in it.
                                boolean allowBrowser = dpm.getAllowBrowser(null, containerLists[i]);
                                for(int j=0; j<appCount; j++){
                                    ResolveInfo appInfo = appList.get(j);
                                    boolean isHidden = false;
                                    String packageName = appInfo.activityInfo.packageName;
                                    
                                    // An activity is counted unless its package is in the default
                                    // hidden list, or browsers are disallowed and its package is
                                    // in the default browser list. Example: with 10 launcher
                                    // activities, 2 of them hidden, browsers disallowed and 1
                                    // browser activity, countVisiblePkg ends at 7.
                                    for (String hiddenPkg : KnoxSettingsConfig.defaultHiddenPkg) {
                                        if (packageName.equals(hiddenPkg)) {
                                            isHidden = true;
                                            break;
                                        }
                                    }
                                    if(isHidden){
                                        continue;
                                    }else{                            
                                        if(!allowBrowser){
                                            boolean hideBrowser = false;
                                            for (String browserPkg: KnoxSettingsConfig.defaultHideBrowserPkg) {
                                                if( 0 == packageName.compareTo(browserPkg)){
                                                    hideBrowser = true;
                                                    break;
                                                }
                                            }
                                            if (hideBrowser ) {
                                                continue;
                                            }
                                        }
                                    }
                                    countVisiblePkg++;
                                }
                                // A mismatch in either direction sets the APP_INFO_FROM_PKG flag
                                // for that container; a match leaves any flag already stored
                                // untouched.
                                if(countShortcut!=countVisiblePkg){
                                    String userId =Integer.toString(containerLists[i]);
                                    Utils.savePreference(mContext, APP_INFO_FROM_PKG, userId, true);
                                    Log.d("ShortcutReceiver", "update flag");
                                }else{
                                    Log.d("ShortcutReceiver", "valid check : passed");
                                }
                            }
                            Log.i("ShortcutReceiver", "valid check Time 2:"+System.currentTimeMillis());
                        }
                    }
                    
                    // Migration goes ahead only when the container version is 2.3.0 or later and
                    // it is not yet marked done; otherwise boot handling ends here.
                    boolean bShortcutMigration = mShortcutUtil.getIsShortcutMigrationFor_2_3_0_Done();
                    PersonaManager.KnoxContainerVersion knoxVersion = PersonaManager.getKnoxContainerVersion();
                    Log.d("ShortcutReceiver", " KnoxContainerVersion " + knoxVersion);                        
                    if(!(knoxVersion.compareTo(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_3_0) >= 0)
                            || bShortcutMigration) {
                        Log.d("ShortcutReceiver", " shortcut migration not required ");
                        return;
                    }
                    // A persona list that is present but empty leaves nothing to move, so
                    // migration is marked done at once. A null list does not return here, and
                    // migration goes on.
                    if(mPM.getPersonas() != null &&
                            mPM.getPersonas().size() == 0) {
                        mShortcutUtil.setIsShortcutMigrationFor_2_3_0_Done(true);
                        return;
                    }
                    mShortcutUtil.updateWidgetStatus();
                    // The user id sent is that of this process, not of a container.
                    int currentUserId = UserHandle.myUserId();
                    Log.d("ShortcutReceiver", " SHORTCUT MIGRATION REQUIRED ");
                    try {
                        Intent shortCutIntent = new Intent();
                        shortCutIntent.setAction(ACTION_SHORTCUT_MIGRATION);
                        ArrayList<Bundle> shortcutInfoList = new ArrayList<Bundle>();
                        Cursor cur = null;
                        Log.d("ShortcutReceiver", " USER ID " + currentUserId);
                        try {
                            // Each stored row becomes a Bundle holding name, uri and badge count.
                            // Rows named exactly "Settings" are read but left out of the list.
                            cur = mDbHelper.fetchAllShortcuts();
                            Log.d("ShortcutReceiver", " SETUP WIZARD DB ENTRIES " + cur.getCount());
                            while (cur.moveToNext()) {
                                ShortCutModel model = mDbHelper.getShortcutInfo(cur);
                                Bundle shortCutInfo = new Bundle();
                                Log.d("ShortcutReceiver", " SHORTCUT NAME " + model.shortcutName);
                                shortCutInfo.putString("shortcutName",model.shortcutName);
                                Log.d("ShortcutReceiver", " uri fetched  " + model.uri);
                                shortCutInfo.putString("uri", model.uri);
                                shortCutInfo.putInt("badgeCount", model.badgeCount);
                                if(!model.shortcutName.equals("Settings")){
                                    Log.d("ShortcutReceiver","adding shortcut " + model.shortcutName+
                                            " package:"+model.packageName);
                                    shortcutInfoList.add(shortCutInfo);
                                }
                            }
                        } catch (Exception e) {
                            // A list read only in part is not sent: the migration stays undone.
                            throw e;
                        } finally {
                            if(cur != null) {
                                cur.close();
                            }
                        }
                        // The migration broadcast carries the list, the user id and
                        // "movefromfolder" set to "move". The done flag is not set after sending;
                        // it is set when ACTION_SHORTCUT_MIGRATION_DONE arrives.
                        Bundle extras = new Bundle();
                        extras.putInt("userId", currentUserId);
                        extras.putParcelableArrayList("shortcutInfo", shortcutInfoList);
                        extras.putString("movefromfolder","move");
                        shortCutIntent.putExtras(extras);
                        Log.d("ShortcutReceiver", " SENDING BROADCAST TO MIGRATE SHORTCUTS ");
                        mContext.sendBroadcast(shortCutIntent);
                    } catch (Exception e) {
                        Log.d("ShortcutReceiver", " EXCEPTION ");
                        mShortcutUtil.setIsShortcutMigrationFor_2_3_0_Done(false);
                    }
                } else if (ACTION_SHORTCUT_MIGRATION_DONE.equals(intent.getAction())) {
                    KnoxLog.d("ShortcutReceiver", "ACTION_SHORTCUT_MIGRATION_DONE");
                    // Each persona id is mapped through getKnoxid, and that mapped id is used to
                    // delete both the database rows and the folder preference. The done flag is
                    // set afterwards even when the id list is null.
                    int[] containerIds = mPM.getPersonaIds();
                    if(containerIds != null) {
                        for (int i = 0; i < containerIds.length; i++) {
                            KnoxLog.d("ShortcutReceiver", " deleting folders for  " + containerIds[i]);
                            int containerId = mShortcutUtil.getKnoxid(containerIds[i]);
                            mDbHelper.deleteShortcuts(containerId);
                            mShortcutUtil.deleteShortcutFolderPref(containerId);
                        }
                    }
                    mShortcutUtil.setIsShortcutMigrationFor_2_3_0_Done(true);
                }
                else if("com.sec.knox.action.PACKAGE_ADDED".equals(intent.getAction())){
                    // Package actions carry the package in "pkgName" and the user in
                    // "currentUserId", which defaults to -1.
                    String pkgName =intent.getStringExtra("pkgName");
                    int userId = intent.getIntExtra("currentUserId",-1);
                    Utils.addPackage(mContext, pkgName, userId);
                    // The refresh broadcast to the owner user is skipped while Utils.insideCall is
                    // true.
                    if(!Utils.insideCall)
                    {
                        Intent refreshIntent =new Intent("com.sec.knox.action.REFRESH_VIEW");
                        mContext.sendBroadcastAsUser(refreshIntent, UserHandle.OWNER );
                    }
                    KnoxLog.d("ShortcutReceiver","PACKAGE_ADDED "+pkgName+userId);
                }
                else if("com.sec.knox.action.PACKAGE_REMOVED".equals(intent.getAction())){                    
                    String pkgName =intent.getStringExtra("pkgName");
                    int userId = intent.getIntExtra("currentUserId",-1);
                    Utils.removePackage(mContext, pkgName,userId);
                    if(!Utils.insideCall)
                    {
                        Intent refreshIntent =new Intent("com.sec.knox.action.REFRESH_VIEW");
                        mContext.sendBroadcastAsUser(refreshIntent, UserHandle.OWNER );
                    }
                    KnoxLog.d("ShortcutReceiver","PACKAGE_REMOVED "+pkgName+userId);
                }
                else if("com.sec.knox.action.PACKAGE_CHANGED".equals(intent.getAction())){
                    String pkgName =intent.getStringExtra("pkgName");
                    int userId = intent.getIntExtra("currentUserId",-1);
                    // Disabled and user-disabled packages are removed from the app info; any other
                    // state, default and enabled included, adds the package.
                    int state = iPM.getApplicationEnabledSetting(pkgName, userId);
                    KnoxLog.d("ShortcutReceiver","PACKAGE_CHANGED "+pkgName+userId+state);
                    if(state== PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state== PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER){
                        Utils.removePackage(mContext, pkgName,userId);
                        if(!Utils.insideCall)
                        {
                            Intent refreshIntent =new Intent("com.sec.knox.action.REFRESH_VIEW");
                            mContext.sendBroadcastAsUser(refreshIntent, UserHandle.OWNER );
                        }
                        KnoxLog.d("ShortcutReceiver","PACKAGE_REMOVED "+pkgName+userId+state);
                    }
                    else{
                        Utils.addPackage(mContext, pkgName,userId);
                        if(!Utils.insideCall)
                        {
                            Intent refreshIntent =new Intent("com.sec.knox.action.REFRESH_VIEW");
                            mContext.sendBroadcastAsUser(refreshIntent, UserHandle.OWNER );
                        }
                        KnoxLog.d("ShortcutReceiver","PACKAGE_ADDED "+pkgName+userId);
                    }
                }
                else if("com.sec.knox.action.PACKAGE_UPDATED".equals(intent.getAction())){
                    String pkgName =intent.getStringExtra("pkgName");
                    int userId = intent.getIntExtra("currentUserId",-1);
                    // Unlike add and remove, an update always sends the refresh broadcast without
                    // checking Utils.insideCall.
                    Utils.updatePackage(mContext, pkgName,userId);
                    Intent refreshIntent =new Intent("com.sec.knox.action.REFRESH_VIEW");
                    mContext.sendBroadcastAsUser(refreshIntent, UserHandle.OWNER );
                    KnoxLog.d("ShortcutReceiver","PACKAGE_UPDATED "+pkgName+userId);
                }
                else if("com.sec.knox.action.LOCALE_CHANGED".equals(intent.getAction())){
                    int userId = intent.getIntExtra("currentUserId",-1);
                    // A locale change rewrites the stored app names for the user and then always
                    // sends the refresh broadcast.
                    Utils.modifyAppNameInfo(mContext,userId);
                    Intent refreshIntent =new Intent("com.sec.knox.action.REFRESH_VIEW");
                    mContext.sendBroadcastAsUser(refreshIntent, UserHandle.OWNER );
                    KnoxLog.d("ShortcutReceiver","LOCALE_CHANGED ");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the badge bundle from the "com.sec.knox.bridge.BadgeData" extra; a missing bundle is
     * only logged. The arrays are passed on unchanged, so classNames and counts must be at least
     * as long as pkgNames and line up with it index by index.
     */
    private void onUpdateBadgeCount(Intent intent) {
        Bundle extras = intent.getBundleExtra(
                "com.sec.knox.bridge.BadgeData");
        KnoxLog.d("ShortcutReceiver", "onUpdateBadgeCount() START");
        if (extras == null) {
            KnoxLog.d("ShortcutReceiver", "onUpdateBadgeCount() invalid param!");
        } else {
            String[] pkgname = extras.getStringArray("pkg_names");
            String[] clsName = extras.getStringArray("class_names");
            int[] count = extras.getIntArray("counts");
            String KnoxName = extras.getString("KnoxName");
            // A bundle without "UserId" yields 0, the default of Bundle.getInt.
            int UserId = extras.getInt("UserId");

            doUpdateBadgeCount(UserId, KnoxName, pkgname, clsName, count);
            KnoxLog.d("ShortcutReceiver", "onUpdateBadgeCount() END");
        }
    }

    /**
     * Package service binder, set in onReceive and used here for per-user launcher queries.
     */
    private IPackageManager iPM;
    /**
     * Walks the aligned arrays, and for each entry either creates a shortcut row or updates the
     * badge count of a stored one, as decided by checkDuplicatedShortcut. One ShortCutModel is
     * reused for every entry, so fields set for an earlier entry stay on it for later ones. An
     * exception stops the loop at that entry and is printed.
     */
    private void doUpdateBadgeCount(int UserId, String KnoxName, String[] pkgNames,
            String[] classNames, int[] counts) {
        KnoxLog.d("ShortcutReceiver", "doUpdateBadgeCount");
        // A null pkgNames throws here, before the try, so the exception reaches the catch in
        // onReceive.
        KnoxLog.d("ShortcutReceiver", "pkgNames.length " + pkgNames.length);

        try {
            ShortCutModel scModel = new ShortCutModel();
            long id = 0;
            scModel.personaId = UserId;
            for (int i = 0; i < pkgNames.length; ++i) {
                // Entries whose package name contains "com.sec.knox.shortcutsms" are skipped
                // entirely.
                if(pkgNames[i].contains("com.sec.knox.shortcutsms")){
                    continue;
                }
                scModel.packageName = pkgNames[i];
                scModel.badgeCount = counts[i];
                scModel.shortcutName = classNames[i];
                id = mDbHelper.checkDuplicatedShortcut(scModel);

                // When checkDuplicatedShortcut returns anything but -1, a row is created only if
                // Utils.isVerifiedByComp accepts the package and class and the class matches a
                // launcher activity of that package in the user. A return of -1 updates the badge
                // count instead.
                if(id != -1){
                    boolean isContained = Utils.isVerifiedByComp(scModel.packageName, scModel.shortcutName, scModel.personaId);
                    if (isContained) {
                      Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                      launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                      launcherIntent.setPackage(scModel.packageName);
                      List<ResolveInfo> appList = iPM.queryIntentActivities(launcherIntent, null, 0, UserId).getList();          
                      for(ResolveInfo rInfo : appList){

                           String launcherClassName = rInfo.activityInfo.name;
                           if(scModel.shortcutName.equals(launcherClassName)){
                        // The new row's order is the current shortcut count for the user, so with
                        // 5 rows stored it gets order 5.
                        scModel.order = mDbHelper.getShortcutCount(UserId);
                        // The icon is the activity icon badged for the container user and turned
                        // into a bitmap; the label is loaded through this context's package
                        // manager.
                        scModel.icon = mShortcutUtil
                                .drawableToBitmap(mShortcutUtil
                                        .getBadgedIcon(rInfo,
                                                new UserHandle(UserId)));
                        scModel.appName = rInfo.loadLabel(mContext.getPackageManager()).toString();

                        mDbHelper.createShortcut(scModel);
                        KnoxLog.d("ShortcutReceiver", "doUpdateBadgeCount createShortcut end");
                            } else {
                           KnoxLog.d("ShortcutReceiver", "Launchable class name and badge provider " +
                                   "class name are different. Ignore.");
                       }
                      }
                            }
                }else{
                    mDbHelper.updateBadgeCount(scModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Marks a newly added user so that both the app-info flag and the first-launch flag read true;
     * the log lines read them back with a default of true.
     */
    private void init(int userId){

        String id = Integer.toString(userId);
        Utils.savePreference(mContext, APP_INFO_FROM_PKG, id, true);
        Utils.savePreference(mContext, FOLDER_FIRST_LAUNCH, id, true);
        Log.i("ShortcutReceiver", "init savePref APP_INFO_FROM_PKG: "+id+Utils.loadPreference(mContext, APP_INFO_FROM_PKG, id,true));
        Log.i("ShortcutReceiver", "init savePref FOLDER_FIRST_LAUNCH: "+id+Utils.loadPreference(mContext, FOLDER_FIRST_LAUNCH, id,true));
    }
    
    /**
     * Undoes what init sets up: removes the user's stored shortcuts and both preference flags.
     */
    private void clearData(int userId){

        String id = Integer.toString(userId);
        mDbHelper.removeShortcuts(userId);
        Utils.removePreference(mContext, APP_INFO_FROM_PKG, id);
        Utils.removePreference(mContext, FOLDER_FIRST_LAUNCH, id);
    }

}
