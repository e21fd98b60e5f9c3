/*
 * Static helpers for a folder-style container app. They read device properties and the container
 * version to pick behaviour, caching the version checks in static fields. They wrap
 * SharedPreferences access and keep a shortcut database in step with the launcher activities
 * installed in a container user. isVerified and isVerifiedByComp decide which packages may appear
 * as shortcuts. addPackage, modifyAppNameInfo and modifyAppTrayInfo call isVerified before writing
 * through KnoxSetupWizardDbHelper, while updatePackage rebuilds a package's rows without that
 * check. The build-number and app-tray-icon helpers store last-seen values in preferences so
 * callers can detect a change.
 */
package com.sec.knox.foldercontainer;

import android.app.enterprise.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.ContainerConfigurationPolicy;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.knox.foldercontainer.db.KnoxSetupWizardDbHelper;
import com.sec.knox.foldercontainer.db.ShortCutModel;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    
    /**
     * Read once when the class loads; later changes to the system property are not seen by any
     * method here.
     */
    public static String mDeviceType = SystemProperties.get("ro.build.characteristics");
    /**
     * Assigned by modifyAppTrayInfo on each call, so it stays null until that method has run at
     * least once.
     */
    public static KnoxShortcutUtil mShortcutUtil;
    public static boolean insideCall = false;
    /**
     * 0 means isKnoxVersionPostV24AndNewModel has not computed its cached answer yet; the first
     * call sets it to 1.
     */
    private static int initFlag = 0;
    private static boolean isKnoxVersionPostV24AndNewModel = false;
    /**
     * Same lazy-initialisation flag as initFlag, but for isKnoxVersionPostV25.
     */
    private static int initFlag2 = 0;
    private static boolean isKnoxVersionPostV25 = false;
    
    /**
     * True when the build characteristics string contains "tablet". Both non-null branches run the
     * same test, so an empty string gives false, and null also gives false.
     */
    public static boolean isTablet() {
        if (mDeviceType != null && mDeviceType.length() > 0) {
            return mDeviceType.contains("tablet");
        } else if (mDeviceType != null) {
            return mDeviceType.contains("tablet");
        }
        
        return false; 
    }
    
    /**
     * Tablets always report support. Any other device reports support only when its product name
     * contains the single listed string. For example, a phone whose product name lacks that string
     * returns false.
     */
    public static boolean isLauncherOrientationSupported()
    {
        boolean isOrientationSupported = true;
        if(mDeviceType != null && mDeviceType.contains("tablet"))
        {
            Log.d("Utils", " Tablet Model");
        }
        else
        {
            String buildcarrier = SystemProperties.get("ro.product.name");
            if (!buildcarrier.contains("mega2lte"))
            {
                isOrientationSupported = false;
            }
        }
        return  isOrientationSupported;
    }
    
   /**
    * Every preference helper goes through getSharedPreferences with MODE_PRIVATE, so each
    * preferenceName is a separate private file and keyName is the entry inside it.
    */
   public static boolean loadPreference(Context cxt, String preferenceName, String keyName, boolean val)
   {
        SharedPreferences pref = getSharedPreferences(cxt, preferenceName, Context.MODE_PRIVATE);
        return pref.getBoolean(keyName, val);
   }
   
   /**
    * This string variant uses preferenceName both as the file name and as the key, which matches
    * the string savePreference below. The two must be used as a pair.
    */
   public static String loadPreference(Context cxt, String preferenceName, String defValue)
   {
       SharedPreferences pref = getSharedPreferences(cxt, preferenceName, Context.MODE_PRIVATE);
       return pref.getString(preferenceName, defValue);
   }
   
   public static int loadPreference(Context cxt, String preferenceName, String keyName, int val)
   {
       SharedPreferences pref = getSharedPreferences(cxt, preferenceName, Context.MODE_PRIVATE);
       return pref.getInt(keyName, val);
   }
   
   public static void savePreference(Context cxt, String preferenceName, String keyName, boolean val)
   {
       SharedPreferences pref = getSharedPreferences(cxt, preferenceName, Context.MODE_PRIVATE);
       SharedPreferences.Editor edit = pref.edit();
       edit.putBoolean(keyName, val);
       edit.commit();
   }
   
   /**
    * Writes the string under a key equal to the file name, so loadPreference(cxt, preferenceName,
    * defValue) reads it back. commit() writes synchronously, and its result is ignored.
    */
   public static void savePreference(Context cxt, String preferenceName, String str)
   {
       SharedPreferences pref = getSharedPreferences(cxt, preferenceName, Context.MODE_PRIVATE);
       SharedPreferences.Editor edit = pref.edit();
       edit.putString(preferenceName, str);
       edit.commit();
   }
  

   public static void savePreference(Context cxt, String preferenceName, String keyName, int val)
   {
       SharedPreferences pref = getSharedPreferences(cxt, preferenceName, Context.MODE_PRIVATE);
       SharedPreferences.Editor edit = pref.edit();
       edit.putInt(keyName, val);
       edit.commit();
   }
   
   public static SharedPreferences getSharedPreferences(Context cxt, String preferenceName, int flags)
   {
       return cxt.getSharedPreferences(preferenceName, flags);
   }
   
   /**
    * Deletes only the one key and leaves the rest of the preference file untouched.
    */
   public static void removePreference(Context cxt, String preferenceName, String keyName)
   {
       SharedPreferences pref = getSharedPreferences(cxt, preferenceName, Context.MODE_PRIVATE);
       SharedPreferences.Editor edit = pref.edit();
       edit.remove(keyName);
       edit.commit();
   }
   
   /**
    * Asks the container configuration policy for the given user whether authentication is enforced
    * for the container. Any failure while obtaining the manager or policy propagates to the caller
    * as an exception.
    */
   public static boolean isKeyGuardEnabledFromMDM(Context cxt, int userId) throws Exception
   {
       
       EnterpriseKnoxManager ekmManager =EnterpriseKnoxManager.getInstance();
       KnoxContainerManager containerManager = ekmManager.getKnoxContainerManager(cxt, userId);
       ContainerConfigurationPolicy  ccp = containerManager.getContainerConfigurationPolicy();
       return ccp.getEnforceAuthForContainer();
       
   }
   
   /**
    * The answer is computed on the first call and then reused, because the container version and
    * product name do not change while the process runs. Later calls only log the cached value.
    */
   public static boolean isKnoxVersionPostV24AndNewModel() {
       if(initFlag == 0)
       {
           PersonaManager.KnoxContainerVersion knoxVersion = PersonaManager.getKnoxContainerVersion();
           boolean isKnoxPostV24 = false;
           // compareTo on the version enum gives true for version 2.4.0 and anything ordered after
           // it.
           if(knoxVersion.compareTo(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_4_0) >= 0)
           {
               isKnoxPostV24 = true;
           }
           
           boolean isNewModel = true;
           String buildcarrier = SystemProperties.get("ro.product.name");
           // A product name that contains any of these substrings marks the device as not a new
           // model. Matching is by substring, not equality.
           if (buildcarrier.contains("matisse3g") || buildcarrier.contains("matisselte") ||
                   buildcarrier.contains("matissewifi") || buildcarrier.contains("matissevewifi") ||
                   buildcarrier.contains("millet3g") || buildcarrier.contains("milletlte") || buildcarrier.contains("milletwifi") ||
                   buildcarrier.contains("a5ultexx") || buildcarrier.contains("a5lte") || buildcarrier.contains("a53g") || buildcarrier.contains("a5ulte") ||
                   buildcarrier.contains("mega2lte") || buildcarrier.contains("e53gxx") || buildcarrier.contains("v2lte") || buildcarrier.contains("v2wifi") ||
                   buildcarrier.contains("gt510wifi") || buildcarrier.contains("gt58lte") || buildcarrier.contains("gt58wifi") || buildcarrier.contains("gt5note8lte") || 
                   buildcarrier.contains("gt5note8wifi") || buildcarrier.contains("gt5note10lte") || buildcarrier.contains("gt5note10wifi") ||
                   buildcarrier.contains("lt033g") || buildcarrier.contains("lt03lte") || buildcarrier.contains("lt03wifi") || buildcarrier.contains("vienna3g") || 
                   buildcarrier.contains("viennawifi") || buildcarrier.contains("viennalte") || buildcarrier.contains("degaslte") || buildcarrier.contains("degaswifi") || 
                   buildcarrier.contains("degas3g") || buildcarrier.contains("a7lte") || buildcarrier.contains("a73g") || buildcarrier.contains("hl3g") || 
                   buildcarrier.contains("hllte") || buildcarrier.contains("e73g") || buildcarrier.contains("e5lte") || buildcarrier.contains("rubenslte")) {
               isNewModel = false;
           }
           
           Log.d("Utils", "init isKnoxVersionPostV24= " + isKnoxPostV24 + " isNewModel= " + isNewModel);
           // Both conditions must hold. A 2.4.0+ container on a listed product still yields false.
           isKnoxVersionPostV24AndNewModel = isKnoxPostV24 && isNewModel;
           initFlag = 1;
       }
       
       KnoxLog.d("Utils", "isKnoxVersionPostV24AndNewModel= " + isKnoxVersionPostV24AndNewModel);
       return isKnoxVersionPostV24AndNewModel;
   }
   
   /**
    * Like the method above, this is computed once and cached, and it tests only the container
    * version against 2.5.0.
    */
   public static boolean isKnoxVersionPostV25() {
       if(initFlag2 == 0)
       {
           PersonaManager.KnoxContainerVersion knoxVersion = PersonaManager.getKnoxContainerVersion();
           isKnoxVersionPostV25 = knoxVersion.compareTo(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_5_0) >= 0;
           
           Log.d("Utils", "init isKnoxVersionPostV25= " + isKnoxVersionPostV25);
           initFlag2 = 1;
       }
       
       KnoxLog.d("Utils", "isKnoxVersionPostV25= " + isKnoxVersionPostV25);
       return isKnoxVersionPostV25;
   }
   
   /**
    * Chooses the density to load app icons at, so that icons drawn at the launcher's icon size
    * stay sharp.
    */
   public static int getIconDpi(Context cxt) {
       int launcher_icon_size = cxt.getResources().getDimensionPixelSize(R.dimen.knox_app_icon_width);
       int default_icon_size = Resources.getSystem().getDimensionPixelSize(android.R.dimen.app_icon_size);
       DisplayMetrics metrics = cxt.getResources().getDisplayMetrics();
       int mIconDpi = 0;
       
       // When the launcher icon matches the system icon size, the screen density is used as is.
       if(launcher_icon_size == default_icon_size)
       {
           mIconDpi = metrics.densityDpi;
       } else {
           // The screen density is scaled by the size ratio, computed in float and then truncated.
           // For example, a 60 px launcher icon, a 48 px default and 240 dpi give 300, which
           // rounds up to DENSITY_XHIGH (320). A 96/48 ratio at 320 dpi gives 640, which exceeds
           // DENSITY_XXHIGH (480) and so becomes DENSITY_XXXHIGH.
           int icon_dpi = (int) ((float) launcher_icon_size / default_icon_size * metrics.densityDpi);
    
           // Round up to the nearest standard density bucket
           if (icon_dpi <= DisplayMetrics.DENSITY_LOW)
               mIconDpi = DisplayMetrics.DENSITY_LOW;
           else if (icon_dpi <= DisplayMetrics.DENSITY_MEDIUM)
               mIconDpi = DisplayMetrics.DENSITY_MEDIUM;
           else if (icon_dpi <= DisplayMetrics.DENSITY_HIGH)
               mIconDpi = DisplayMetrics.DENSITY_HIGH;
           else if (icon_dpi <= DisplayMetrics.DENSITY_XHIGH)
               mIconDpi = DisplayMetrics.DENSITY_XHIGH;
           else if (icon_dpi <= DisplayMetrics.DENSITY_XXHIGH)
               mIconDpi = DisplayMetrics.DENSITY_XXHIGH;
           else
               mIconDpi = DisplayMetrics.DENSITY_XXXHIGH;
       }
       return mIconDpi;
   }
   
   /**
    * A package qualifies only if it has at least one launcher activity for the given user. It must
    * also not be in the default hidden list, and, when the browser is disallowed for that user,
    * not in the browser list. A RemoteException logs the trace and returns false.
    */
   public static boolean isVerified(String packageName, int currentContainerID){
       boolean isCompatibleApp = false;
       IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
       IDevicePolicyManager mDevicePolicyManager = IDevicePolicyManager.Stub.asInterface(ServiceManager.getService(Context.DEVICE_POLICY_SERVICE));
       try {
           Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
           intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
           intentToResolve.setPackage(packageName);
           // The query runs against the container user id, so it sees what is installed for that
           // user rather than for the calling user.
           List<ResolveInfo> ris = pm.queryIntentActivities(intentToResolve, null, 0, currentContainerID).getList();
           if(ris.size() > 0) {
               for (String hPkg : KnoxSettingsConfig.defaultHiddenPkg) {
                   if(packageName.equals(hPkg)) {
                       return false;
                   }
               }
               
               // The browser restriction is checked only after the hidden list, and only for
               // packages that resolved.
               boolean isAllowedBrowser = mDevicePolicyManager.getAllowBrowser(null, currentContainerID);
               if(isAllowedBrowser == false){
                   for (String bPkg : KnoxSettingsConfig.defaultHideBrowserPkg) {
                       if(packageName.equals(bPkg)) {
                           return false;
                       }
                   }
               }
               isCompatibleApp = true;
           }
       } catch (RemoteException e) {
           e.printStackTrace();
       }
       Log.d("Utils", "isVerified= " + isCompatibleApp);
       return isCompatibleApp;  
   }
   
   /**
    * Same rules as isVerified, but the launcher query targets one exact activity component. A
    * package counts only if that particular activity resolves.
    */
   public static boolean isVerifiedByComp(String packageName, String shortcutName, int currentContainerID){
       boolean isCompatibleApp = false;
       IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
       IDevicePolicyManager mDevicePolicyManager = IDevicePolicyManager.Stub.asInterface(ServiceManager.getService(Context.DEVICE_POLICY_SERVICE));
       try {
           Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
           intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
           intentToResolve.setComponent(new ComponentName(packageName, shortcutName));
           
           List<ResolveInfo> ris = pm.queryIntentActivities(intentToResolve, null, 0, currentContainerID).getList();
           if(ris.size() > 0) {
               for (String hPkg : KnoxSettingsConfig.defaultHiddenPkg) {
                   if(packageName.equals(hPkg)) {
                       return false;
                   }
               }
               
               boolean isAllowedBrowser = mDevicePolicyManager.getAllowBrowser(null, currentContainerID);
               if(isAllowedBrowser == false){
                   for (String bPkg : KnoxSettingsConfig.defaultHideBrowserPkg) {
                       if(packageName.equals(bPkg)) {
                           return false;
                       }
                   }
               }
               isCompatibleApp = true;
           }
       } catch (RemoteException e) {
           e.printStackTrace();
       }
       Log.d("Utils", "isVerifiedByComponent= " + isCompatibleApp);
       return isCompatibleApp;  
   }
   
   /**
    * Adds database rows only for packages that pass isVerified. createShortCutModel may return
    * several models, one for each entry it builds for the package.
    */
   public static void addPackage(Context mContext, String packageName, int currentContainerID) {
       
       if (isVerified(packageName, currentContainerID)) {
           ShortCutModel mSCModel = ShortCutModel.getInstance(mContext);
           KnoxSetupWizardDbHelper mDbHelper = KnoxSetupWizardDbHelper.getInstance(mContext);
           List<ShortCutModel> scList = mSCModel.createShortCutModel(packageName, currentContainerID);
           for (ShortCutModel scModel : scList) {
               // The shortcut count is re-read before each insert rather than once, so each new
               // row takes the count current at that moment as its order.
               scModel.order = mDbHelper.getShortcutCount(currentContainerID);
               // New rows start with badgeCount -1, the same value updatePackage gives the rows it
               // creates.
               scModel.badgeCount = -1;
               Log.d("Utils", "scModel= " + scModel.shortcutName);
               mDbHelper.createShortcut(scModel);
           }
       }
   }
    
   /**
    * Builds a model carrying only the container id and package name, which are the values handed
    * to removeShortcut to select what to remove.
    */
   public static void removePackage(Context mContext, String packageName, int currentContainerID) {
       KnoxSetupWizardDbHelper mDbHelper = KnoxSetupWizardDbHelper.getInstance(mContext);
       ShortCutModel scModel = new ShortCutModel();
       scModel.personaId = currentContainerID;
       scModel.packageName = packageName;
       mDbHelper.removeShortcut(scModel);
   }
   
   /**
    * Reconciles the stored rows for one package with freshly built models. Stored rows that match
    * by package and shortcut name are updated, stored rows with no match are deleted, and fresh
    * models with no stored row are inserted.
    */
   public static void updatePackage(Context mContext, String packageName, int currentContainerID) {
       ShortCutModel mSCModel = ShortCutModel.getInstance(mContext);
       KnoxSetupWizardDbHelper mDbHelper = KnoxSetupWizardDbHelper.getInstance(mContext);
       List<ShortCutModel> scList = mSCModel.createShortCutModel(packageName, currentContainerID);
       List<ShortCutModel> mModelList = new ArrayList<ShortCutModel>();
       Cursor c = null;
       
       try {
           // All stored rows are copied into a list first, so the cursor is not used while rows
           // are modified or deleted.
           c = mDbHelper.fetchAllShortcutsByPkg(packageName, currentContainerID);
           while (c != null && c.moveToNext()) {
               ShortCutModel mModel = mDbHelper.getShortcutInfo(c);
               mModelList.add(mModel);
           }
           
           for (ShortCutModel mModel : mModelList) {
               boolean isFind = false;
               for (ShortCutModel scModel : scList) {
                   if(scModel.packageName.equals(mModel.packageName) && scModel.shortcutName.equals(mModel.shortcutName)) {
                       // The stored badge count carries over into the refreshed model, so an
                       // update keeps the badge.
                       scModel.badgeCount = mModel.badgeCount;
                       mDbHelper.modifyShortcut(scModel);
                       isFind = true;
                       // Marks the fresh model as matched, so the insert loop below skips it.
                       scModel.isFind = true;
                   }
               }
               if (isFind == false)
                   mDbHelper.deleteShortcut(mModel.personaId, mModel._id);
           }
           
           // Only models that no stored row matched are new. They get the current count as their
           // order and badgeCount -1, as in addPackage.
           for (ShortCutModel scModel : scList) {
               if(scModel.isFind == false) {
                   scModel.order = mDbHelper.getShortcutCount(currentContainerID);
                   scModel.badgeCount = -1;
                   mDbHelper.createShortcut(scModel);
               }
           }
       }
       catch (Exception e) {
           e.printStackTrace();
       } 
       finally {
           if (c != null) c.close();
       } 
   }
   
   /**
    * Refreshes the stored app label for every launcher activity in the container. Rows are
    * identified by container id, package name and activity class name.
    */
   public static void modifyAppNameInfo(Context mContext, int currentContainerID) {
       IPackageManager iPM = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
       try {
           Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
           intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
           List<ResolveInfo> containerApps = iPM.queryIntentActivities(intentToResolve, null, 0, currentContainerID).getList();
           ResolveInfo rInfo;
           String packageName;
            for (int i = 0; i < containerApps.size(); i++) {
                rInfo = containerApps.get(i);
                packageName = rInfo.activityInfo.packageName;
                // isVerified runs once per activity, so a package with several launcher activities
                // is checked several times.
                if (isVerified(packageName, currentContainerID)) {
                    KnoxSetupWizardDbHelper mDbHelper = KnoxSetupWizardDbHelper.getInstance(mContext);
                    ShortCutModel scModel = new ShortCutModel();
                    scModel.personaId = currentContainerID;
                    scModel.packageName = packageName;
                    scModel.shortcutName = rInfo.activityInfo.name;
                    // The label is loaded through the caller's own PackageManager.
                    scModel.appName = rInfo.loadLabel(mContext.getPackageManager()).toString(); 
                    mDbHelper.updateAppName(scModel);
                }
            }
       } catch (RemoteException e) {
           e.printStackTrace();
       }             
   }
   
   /**
    * Stores the current build display string under the BUILD_NUMBER file and key, for later
    * comparison with getBuildNumber.
    */
   public static void setBuildNumber(Context cxt) {
       savePreference(cxt, "BUILD_NUMBER", Build.DISPLAY);
   }
   
   /**
    * Returns null when setBuildNumber has never run.
    */
   public static String getBuildNumber(Context cxt) {
       return loadPreference(cxt, "BUILD_NUMBER", null);
   }
   
   /**
    * True when the system setting is present and non-zero. A missing setting reads as 0 and gives
    * false.
    */
   public static boolean isEnabledShowBtnBg(Context cxt) {
	   boolean isShownBg = false;
	   
       int nSettingValue = Settings.System.getInt(cxt.getContentResolver(),
        		"show_button_background", 0);
        
        if(nSettingValue != 0) {
        	isShownBg = true;
        }	//END if
        
        return isShownBg;
   }
   
   /**
    * True only when a changed container name exists for the user. A null context or manager
    * returns false before the manager is queried.
    */
   public static boolean isMyKnox(Context cxt, PersonaManager mPM, int currentContainerID) {
       boolean bMyKnox = false;
       
       if(cxt == null || mPM == null) {
           return false;
       }
       
       String strNewName = mPM.getKnoxNameChangedAsUser(currentContainerID);
       if(strNewName != null) {
          bMyKnox = true;
       }
       
       return bMyKnox;
   }
   
   /**
    * Rewrites the stored app-tray icon for every verified launcher activity in the container. Each
    * icon is badged for the container user and converted to a bitmap.
    */
   public static void modifyAppTrayInfo(Context mContext, int currentContainerID) {

       mContext.getResources().getBoolean(R.bool.after_zero);
       // Sets the shared static helper that other code may read through mShortcutUtil.
       mShortcutUtil = KnoxShortcutUtil.getInstance(mContext);
       IPackageManager iPM = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
       try {
           Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
           intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
           List<ResolveInfo> containerApps = iPM.queryIntentActivities(intentToResolve, null, 0, currentContainerID).getList();
           ResolveInfo rInfo;
           String packageName;
            for (int i = 0; i < containerApps.size(); i++) {
                rInfo = containerApps.get(i);
                packageName = rInfo.activityInfo.packageName;
                if (isVerified(packageName, currentContainerID)) {
                    KnoxSetupWizardDbHelper mDbHelper = KnoxSetupWizardDbHelper.getInstance(mContext);
                    ShortCutModel scModel = new ShortCutModel();
                    scModel.personaId = currentContainerID;
                    scModel.packageName = packageName;
                    scModel.shortcutName = rInfo.activityInfo.name;
                    
                    // A UserHandle for the container id lets the badged icon reflect that user.
                    scModel.icon = mShortcutUtil.drawableToBitmap(mShortcutUtil.getBadgedIcon(rInfo, new UserHandle(currentContainerID)));
                    mDbHelper.updateApptrayIcon(scModel);
                }
            }
       } catch (RemoteException e) {
           e.printStackTrace();
       }             
   }
   
   /**
    * Detects a change to the global tap_to_icon setting for each container, storing the last-seen
    * value under the container id as the key. For example, if the setting is 1 and nothing is
    * stored yet (default 0), the call returns true and saves 1. The next call returns false until
    * the setting changes again.
    */
   public static boolean isChangedApptrayIcon(Context cxt, int currentContainerID){
       boolean bReturn = false;
       String key = Integer.toString(currentContainerID);
       int nValue = Settings.Global.getInt(cxt.getContentResolver(),
               "tap_to_icon", 0);
       if( nValue != Utils.loadPreference(cxt, "APP_ICON_TRAY", key, 0)) {
           bReturn = true;
           Utils.savePreference(cxt, "APP_ICON_TRAY", key, nValue);
       }
       
       return bReturn;
   }
}
