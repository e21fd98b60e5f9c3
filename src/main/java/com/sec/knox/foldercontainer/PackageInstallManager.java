/*
 * Builds the list of launcher activities in the personal space (user 0) that can be offered for
 * installation into the container user given to the constructor. The constructor copies exclusion,
 * MDM and approved-package lists from KnoxSettingsConfig. getPackagesToInstall queries launcher
 * activities for both users and filters the personal ones through those lists, the container's
 * application policy and owner-only metadata. It then drops every entry whose package and activity
 * already appear in the container and wraps the rest as KnoxAppInfo.
 */
package com.sec.knox.foldercontainer;

import android.app.enterprise.ApplicationPolicy;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class PackageInstallManager {

	private static final String TAG = "PackageInstallManager";

	private Context mContext;
	private int currentUserID;
	private PersonaManager mPM;
	private IPackageManager iPackageManager;
	private List<ResolveInfo> personalApps;
	private List<ResolveInfo> knoxApps;
	private List<SelectableAppInfo> knoxInstallableApps;
	private List<SelectableAppInfo> knoxAlreadyInstalledApps;
	private PackageManager packageManager;
	private KnoxConfigurationType typeObj;
	/**
	 * When true, the constructor adds the excludedPackagesForMyKnox entries to excludePackages as
	 * well.
	 */
	private boolean isMyKnox = false;
	private HashSet<String> excludePackages;
	private List<String> excludedPermissionsList;
	private List<String> approvedInstallerList;
	/**
	 * Filled only when a configuration type exists and is not user-managed, so with a null or
	 * user-managed type no system app passes the filter.
	 */
	private List<String> approvedPackageList;
	private HashSet<String> mdmPackages;

	public PackageInstallManager(Context c, PersonaManager mPm, int userID) {
		mContext = c;
		mPM = mPm;
		currentUserID = userID;
		packageManager = mContext.getPackageManager();
		// The binder interface is used because its queries take an explicit user id, which lets
		// one object list activities for both user 0 and the container.
		iPackageManager = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
		typeObj = KnoxContainerManager.getConfigurationType(currentUserID);
		isMyKnox = Utils.isMyKnox(mContext, mPM, currentUserID);
		excludePackages = new HashSet<String>();
		mdmPackages = new HashSet<String>();
		excludedPermissionsList = new ArrayList<String>();
		approvedInstallerList = new ArrayList<String>();
		approvedPackageList = new ArrayList<String>();

		for (String excludedApp : KnoxSettingsConfig.excludedPackages) {
			excludePackages.add(excludedApp);
		}

		if (isMyKnox) {
			for (String excludedAppForMyKnox: KnoxSettingsConfig.excludedPackagesForMyKnox) {
				excludePackages.add(excludedAppForMyKnox);
			}
		}

		for (String mdmApp : KnoxSettingsConfig.mdmPackages) {
			mdmPackages.add(mdmApp);
		}

		for (String excludedPermission: KnoxSettingsConfig.excludedPermissions) {
			excludedPermissionsList.add(excludedPermission);
		}
		
		for (String installer: KnoxSettingsConfig.approvedInstallers) {
			approvedInstallerList.add(installer);
		}

		if ((typeObj != null) && (!typeObj.isUserManaged())) {
			for (String approveApp : KnoxSettingsConfig.approvedPackages) {
				approvedPackageList.add(approveApp);
			}
		}
	}

	/**
	 * When isMoreLayout is true, icon loading and label sorting are skipped and icons stay null.
	 * Each call rebuilds the installable lists from fresh queries.
	 */
	public List<KnoxAppInfo> getPackagesToInstall(final boolean isMoreLayout) {
		KnoxLog.d(TAG, "getPackagesToInstall START");

		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		knoxInstallableApps = new ArrayList<SelectableAppInfo>();
		knoxAlreadyInstalledApps = new ArrayList<SelectableAppInfo>();
		ApplicationPolicy appPolicy = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(mContext,
																			currentUserID).getApplicationPolicy();

		// On RemoteException the two lists keep their earlier values, which are null on the first
		// call; a null personalApps skips the filtering loop.
		try {
			// user 0 is the personal (owner) space
			personalApps = iPackageManager.queryIntentActivities(mainIntent, null, 0, 0).getList();
			knoxApps = iPackageManager.queryIntentActivities(mainIntent, null, 0, currentUserID).getList();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (personalApps != null) {
			for (ResolveInfo ri : personalApps) {
				// Package name and flags are read from these objects below, so incomplete entries
				// are dropped first.
				if(ri.activityInfo == null || ri.activityInfo.applicationInfo == null) {
					continue;
				}

				String packageName = ri.activityInfo.packageName;

				if(excludePackages.contains(packageName)) {
					continue;
				}

				if (mdmPackages.contains(packageName)) {
					continue;
				}

				// skip apps installed on external storage
				if ( (ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
					continue;
				}

				// System apps pass only if they are on approvedPackageList.
				if( ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) && (!approvedPackageList.contains(packageName)) ) {
					continue;
				}
				// The container's policy is checked; a null policy disables this check.
				if ( (appPolicy != null) && (!appPolicy.getApplicationStateEnabled(packageName)) ) {
					continue;
				}
				
				// Runs after the cheaper local checks because it makes a binder call per package.
				if(isOnlyForOwner(packageName)) continue;

				SelectableAppInfo info = new SelectableAppInfo();
				info.packageName = ri.activityInfo.packageName;
				info.appName = ri.activityInfo.loadLabel(packageManager);
				info.activityName = ri.activityInfo.name;
				if (!isMoreLayout) {
					Resources resources = null;
					int iconResId = ri.getIconResource();
					// If the package's resources cannot be found, the icon stays null; if only the
					// drawable is missing, the default loadIcon result is used instead.
					try {
						resources = packageManager.getResourcesForApplication(ri.activityInfo.packageName);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if (resources != null) {
						try {
							info.icon = resources.getDrawableForDensity(iconResId,Utils.getIconDpi(mContext));
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
							info.icon = ri.loadIcon(packageManager);
						}
					}
				}
				knoxInstallableApps.add(info);
			}
		}

		KnoxLog.d(TAG, "knoxInstallableApps= "+knoxInstallableApps);

		// Matching needs both package and activity name. Example: personal com.x with activities A
		// and B and container with only A marks only A, so B is still offered.
		for (SelectableAppInfo knoxAppInfo : knoxInstallableApps) {
			for (ResolveInfo ri : knoxApps) {

				String packageName_personal = knoxAppInfo.packageName;
				String activityName_personal = (String)knoxAppInfo.activityName;

				String packageName_knox = ri.activityInfo.packageName;
				String activityName_knox = ri.activityInfo.name;

				if (packageName_personal != null && packageName_personal.equals(packageName_knox)
						&& activityName_personal != null && activityName_personal.equals(activityName_knox)) {
					knoxAlreadyInstalledApps.add(knoxAppInfo);
				}
			}
		}

		KnoxLog.d(TAG, "knoxAlreadyInstalledApps= "+knoxAlreadyInstalledApps);

		// remove already installed apps
		for (SelectableAppInfo applicationInfo : knoxAlreadyInstalledApps) {
			if (!knoxInstallableApps.contains(applicationInfo)) {
				continue;
			}
			knoxInstallableApps.remove(applicationInfo);
		}

		if (!isMoreLayout) {
			// Sorting is case-insensitive by label, so "apple" comes before "Banana".
			Collections.sort(knoxInstallableApps, new AppLabelComparator());
		}

		List<KnoxAppInfo> installablePackages = new ArrayList<KnoxAppInfo>();
		for (SelectableAppInfo appInfo : knoxInstallableApps) {
			KnoxAppInfo knoxAppInfo = new KnoxAppInfo(appInfo.icon,
					appInfo.appName.toString(), appInfo.packageName, (String)appInfo.activityName, currentUserID);
			installablePackages.add(knoxAppInfo);
		}

		KnoxLog.d(TAG, "getPackagesToInstall END");
		return installablePackages;
	}
	
	/**
	 * One row per launcher activity; activityName is a CharSequence but is cast to String when
	 * building KnoxAppInfo.
	 */
	static class SelectableAppInfo {
		CharSequence appName;
		CharSequence activityName;
		String packageName;
		Drawable icon;
		SelectableAppInfo masterEntry;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(packageName).append(": ");
			sb.append("appName=").append(appName);
			sb.append("; activityName=").append(activityName);
			sb.append("; icon=").append(icon);
			sb.append("; masterEntry=").append(masterEntry);
			return sb.toString();
		}
	}
	
	private static class AppLabelComparator implements Comparator<SelectableAppInfo> {

		@Override
		public int compare(SelectableAppInfo lhs, SelectableAppInfo rhs) {
			// Lowercasing uses the default locale; a null appName would throw here.
			String lStr = lhs.appName.toString();
			String rStr = rhs.appName.toString();
			return lStr.toLowerCase().compareTo(rStr.toLowerCase());
		}

	}
	
	/**
	 * Reads the package's metadata as installed for user 0 and returns true only when the
	 * owner-only flag is present and true. Any exception, including a null ApplicationInfo, is
	 * caught and yields false, so the package stays offered.
	 */
	private boolean isOnlyForOwner(String packageName) 
	{
		boolean isOnlyForOwner = false;
		
		try {
			ApplicationInfo appInfo =iPackageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA, 0);
			Bundle meta = appInfo.metaData;
			if(meta != null)
				isOnlyForOwner = meta.getBoolean("com.samsung.android.multiuser.install_only_owner", false);
			KnoxLog.d(TAG, "packageName : "+packageName+", isOnlyForOwner : "+isOnlyForOwner);
			if(meta!=null && isOnlyForOwner)
			{
				Log.d(TAG, "isOnlyForOwner() true - "+packageName);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
