/*
 * Backs a selectable list of apps. Each row shows an entry's icon and name, plus a check box that
 * mirrors the entry's selection flag (1 means selected). getView binds each row, stores the row
 * view on the entry and tags the row with that entry. The row click, touch and item-click handlers
 * read the entry back from that tag and flip its flag. The row click handler also recounts the
 * selected entries and syncs the activity's Done button, spinner and select-all box. The adapter
 * keeps the caller's list itself, so every method reads and writes the same entries the caller
 * holds.
 */
package com.sec.knox.foldercontainer;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class InstallableAppListAdapter extends BaseAdapter implements View.OnTouchListener, AdapterView.OnItemClickListener {
    private List<KnoxAppInfo> appList;
    private AppChooserActivity mActivity;

    public InstallableAppListAdapter(AppChooserActivity context, List<KnoxAppInfo> list) {
        mActivity = context;
        appList = list;
    }

    public int getCount() {
        return appList.size();
    }

    public Object getItem(int position) {
        return appList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Writes the same value into every entry, e.g. 1 to select all or 0 to clear all; rows only
     * show the change when they are next bound.
     */
    public void setAppSelectionStatus(int status) {
        for (int i = 0; i < appList.size(); i++) {
            appList.get(i).setIsSelected(status);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final KnoxAppInfo app = appList.get(position);
        // A null convertView means there is no row to recycle, so a fresh one is inflated;
        // otherwise the recycled row is rebound to this entry.
        if (convertView == null) {
            app.pView = LayoutInflater.from(mActivity).inflate(R.layout.knox_app_folder_info, parent, false);
        } else {
            app.pView = convertView;
        }
        // App Icon
        ImageView icon = (ImageView) app.pView.findViewById(R.id.knox_app_icon);
        icon.setImageDrawable(app.getIcon());
        // App Name
        TextView appName = (TextView) app.pView.findViewById(R.id.knox_app_name);
        appName.setText(app.getName());
        if (mActivity.usingWhiteTheme) {
            appName.setTextColor(mActivity.getResources().getColor(R.color.black));
        }
        // Delete Check Box
        final CheckBox cbUninstallIcon = (CheckBox) app.pView.findViewById(R.id.knox_app_delete_icon);
        cbUninstallIcon.setVisibility(View.VISIBLE);
        // Only a flag of exactly 1 shows as checked; any other value leaves the box clear.
        cbUninstallIcon.setChecked(app.getIsSelected() == 1);
        app.pView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KnoxAppInfo appInfo = (KnoxAppInfo) v.getTag();
                // Toggles the entry taken from the row tag rather than the captured one, so a
                // recycled row acts on the entry it was last bound to.
                if (appInfo.getIsSelected() == 1) {
                    appInfo.setIsSelected(0);
                    cbUninstallIcon.setChecked(false);
                } else {
                    appInfo.setIsSelected(1);
                    cbUninstallIcon.setChecked(true);
                }
                v.setTag(appInfo);
                // Recounts the whole list, so the Done button, spinner and select-all box always
                // reflect every entry, not just this row.
                int count = getSelectedItemCount();
                if (mActivity.mDone != null) {
                    mActivity.mDone.setEnabled(count > 0);
                    // Done is shown and enabled only while at least one entry is selected, e.g. a
                    // count of 0 hides it.
                    mActivity.mDone.setVisibility((count > 0) ? View.VISIBLE : View.GONE);
                }
                mActivity.setSpinnerItems(count);
                // The select-all box is checked only when every entry is selected: with 5 entries,
                // a count of 5 checks it and 4 clears it. Its label is refreshed only when the
                // count drops to 0.
                if (count == 0) {
                    if (mActivity.mBtnCheck != null) {
                        mActivity.mBtnCheck.setChecked(false);
                        mActivity.setTextBtnCheck(count);
                    }
                } else {
                    if (mActivity.mBtnCheck != null) {
                        if (count == appList.size()) {
                            mActivity.mBtnCheck.setChecked(true);
                        } else {
                            mActivity.mBtnCheck.setChecked(false);
                        }
                    }
                }
            }
        });
        // Must follow binding, because every handler recovers the entry from this tag.
        app.pView.setTag(app);
        return app.pView;
    }

    /**
     * Toggles selection on finger-up, unless the entry's removeableFlag is 1. Unlike the row click
     * handler, it only asks the activity to redraw.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        KnoxAppInfo appInfo = (KnoxAppInfo) view.getTag();
        int motionAction = motionEvent.getAction();
        boolean retVal = true;
        switch (motionAction) {
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning false on move leaves the move unconsumed; every other action,
                // including unlisted ones, is reported as handled.
                retVal = false;
                break;
            case MotionEvent.ACTION_UP:
                if (appInfo.removeableFlag != 1) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    if (appInfo.getIsSelected() == 1) {
                        appInfo.setIsSelected(0);
                    } else {
                        appInfo.setIsSelected(1);
                    }
                    view.setTag(appInfo);
                    mActivity.invalidateView();
                }
                retVal = true;
                break;
        }
        return retVal;
    }

    /**
     * Builds a new list of the selected entries in adapter order, skipping null entries.
     */
    public List<KnoxAppInfo> getSelectedItemList() {
        List<KnoxAppInfo> rList = new ArrayList<KnoxAppInfo>();
        KnoxAppInfo kInfo = null;
        int size = appList.size();
        for (int i = 0; i < size; i++) {
            kInfo = appList.get(i);
            if ((kInfo != null) && (kInfo.getIsSelected() == 1)) {
                rList.add(kInfo);
            }
        }
        return rList;
    }

    public int getSelectedItemCount() {
        KnoxAppInfo kInfo = null;
        int size = appList.size();
        int totalCount = 0;
        for (int i = 0; i < size; i++) {
            kInfo = appList.get(i);
            if ((kInfo != null) && (kInfo.getIsSelected() == 1)) {
                totalCount++;
            }
        }
        return totalCount;
    }

    /**
     * Marks entries whose package and activity names both match an entry in the given list, and
     * returns how many inputs matched. Each input marks at most the first match, so two identical
     * inputs count 2. Existing selections are never cleared, and a null list returns 0.
     */
    public int setSelectedInstallApps(List<KnoxAppInfo> listSelectedAppInfo) {
        if (listSelectedAppInfo == null) {
            return 0;
        }
        int result = 0;
        for (int i = 0; i < listSelectedAppInfo.size(); i++) {
            KnoxAppInfo iInfo = listSelectedAppInfo.get(i);
            for (int j = 0; j < appList.size(); j++) {
                KnoxAppInfo jInfo = appList.get(j);
                if (iInfo.mPkgName.equals(jInfo.mPkgName) && iInfo.activityName.equals(jInfo.activityName)) {
                    jInfo.setIsSelected(1);
                    result++;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Flips the tapped entry's flag and asks the activity to redraw, without recounting or
     * touching the Done button or select-all box.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        KnoxAppInfo appInfo = (KnoxAppInfo) v.getTag();
        if (appInfo.getIsSelected() == 1) {
            appInfo.setIsSelected(0);
        } else {
            appInfo.setIsSelected(1);
        }
        v.setTag(appInfo);
        mActivity.invalidateView();
    }
}
