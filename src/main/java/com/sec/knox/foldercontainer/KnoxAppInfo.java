/*
 * Holds one app's display data (icon, name, package, activity) along with list state such as its
 * selection flag and bound row view. The three constructors fill different subsets of fields;
 * unset strings stay null and ints stay 0. Parcelling carries only the package and activity names,
 * so an entry rebuilt by CREATOR has no icon, name or selection.
 */
package com.sec.knox.foldercontainer;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class KnoxAppInfo implements Parcelable {

    public KnoxAppInfo(Drawable icon, String name, String pkgName, int appPersonaId, int dbId, String uri,
            int badgeCount) {
        mIcon = icon;
        mName = name;
        mPkgName = pkgName;
        mPersonaId = appPersonaId;
        mDbId = dbId;
        mUri = uri;
        mBadgeCount = badgeCount;
    }

    public KnoxAppInfo(Drawable icon, String appName, String pkgName, String activityName, int persona) {
        mIcon = icon;
        mName = appName;
        mPkgName = pkgName;
        this.activityName = activityName;
        mPersonaId = persona;
    }

    /**
     * Used by CREATOR; name and icon stay null, so equals on such an entry can never match.
     */
    public KnoxAppInfo(String pkgName, String activityName) {
        mPkgName = pkgName;
        this.activityName = activityName;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getName() {
        return mName;
    }

    public String getPkgName() {
        return mPkgName;
    }

    public void setIsSelected(int v) {
        isSelected = v;
    }

    public int getIsSelected() {
        return isSelected;
    }

    public int getPersonaId() {
        return mPersonaId;
    }

    public long getDbId() {
        return mDbId;
    }

    public int getBadgeCount() {
        return mBadgeCount;
    }

    /**
     * Two entries are equal when their display name and package match; the activity name is
     * ignored. The other entry needs both fields non-null, or the result is false.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof KnoxAppInfo) {
            KnoxAppInfo aInfo = (KnoxAppInfo) o;
            if ((aInfo.mName != null) && (aInfo.mPkgName != null)) {
                if (aInfo.mName.equals(mName) && aInfo.mPkgName.equals(mPkgName)) {
                    equal = true;
                }
            }
        }
        return equal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order, package then activity, must match the read order in createFromParcel.
        out.writeString(mPkgName);
        out.writeString(activityName);
    }

    public String tempName = null;
    public int removeableFlag;
    public int position;
    public Drawable mIcon;
    public String mPkgName;
    public String mName;
    public long mDbId;
    public String mUri;
    /**
     * 1 means selected; the adapter treats any other value as not selected.
     */
    public int isSelected;
    public int mBadgeCount;
    public int addibleFlag;
    public boolean isDraggedItem;
    public boolean isContained;
    /**
     * The row view the adapter last bound to this entry.
     */
    public View pView;
    public String activityName;
    public int mPersonaId;

    public static final Parcelable.Creator<KnoxAppInfo> CREATOR = new Creator<KnoxAppInfo>() {

        @Override
        public KnoxAppInfo createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first string read becomes the package
            // name and the second the activity name.
            return new KnoxAppInfo(source.readString(), source.readString());
        }

        @Override
        public KnoxAppInfo[] newArray(int size) {
            return new KnoxAppInfo[size];
        }
    };

}
