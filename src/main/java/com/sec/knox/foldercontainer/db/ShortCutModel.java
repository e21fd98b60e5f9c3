/*
 * Serves as the plain record for one shortcut row, filled field by field after the public
 * constructor. It also serves as a context-bound singleton that builds such records from a
 * package's launcher activities. getInstance creates the singleton once and binds the shortcut
 * utility, the package manager and the "package" system service. createShortCutModel then lists
 * the launcher activities for a persona and turns each into a record.
 */
package com.sec.knox.foldercontainer.db;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import com.sec.knox.foldercontainer.KnoxShortcutUtil;

import java.util.ArrayList;
import java.util.List;

public class ShortCutModel {
	
    /**
     * _id, personaId, order and badgeCount mirror the table's INTEGER columns, and icon is held
     * decoded as a Bitmap.
     */
    public int _id;
    public int personaId;
    public String packageName;
    public String shortcutName;
    public String intent;
    public String contentIntent;
    public String commandType;
    public String uri;
    public Bitmap icon;
    public int order;
    public int badgeCount;
    public String appName;

    public boolean isFind;
    
    KnoxShortcutUtil mShortcutUtil;
    private Context mContext;
    private PackageManager mPm;
    private IPackageManager iPackageManager;

    private static ShortCutModel instance = null;

    public ShortCutModel() {
    }

    /**
     * Only the singleton gets these helpers; records made through the public constructor leave
     * them null.
     */
    private ShortCutModel(Context context) {
    	 mContext = context;
    	 mShortcutUtil = KnoxShortcutUtil.getInstance(mContext);
    	 mPm = mContext.getPackageManager();
    	 iPackageManager = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
    }
    
    public static synchronized ShortCutModel getInstance(Context context)
    {
    	if(instance == null)
    	{
    		instance = new ShortCutModel(context);    			
    	}
    	return instance;
    }
    
    public List<ShortCutModel> createShortCutModel(String packageName, int personaId){
            	
    	List<ShortCutModel> scList = new ArrayList<ShortCutModel>();
    	try {
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            launcherIntent.setPackage(packageName);
            // The query runs as the persona's user id, so results come from that user's installed
            // apps.
            List<ResolveInfo> laList = iPackageManager.queryIntentActivities(launcherIntent, null, 0, personaId).getList();

            for (ResolveInfo rInfo : laList) {
            	ShortCutModel scModel = new ShortCutModel();
            	scModel.personaId = personaId;
            	scModel.packageName = packageName;
            	// shortcutName holds the activity class name, which together with package and
            	// persona identifies the database row.
            	scModel.shortcutName = rInfo.activityInfo.name;
            	scModel.icon = mShortcutUtil.drawableToBitmap(mShortcutUtil.getBadgedIcon(rInfo, new UserHandle(personaId)));
            	scModel.appName = rInfo.loadLabel(mPm).toString();
            	Log.d("ShortCutModel", "rInfo= " + scModel.shortcutName);
            	// _id, order and badgeCount stay 0 in the records built here.
            	scList.add(scModel);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        return scList;
    }
}
