/*
 * Backs a grid of app shortcuts inside a container folder: getView binds each KnoxAppInfo to a
 * recycled or freshly inflated cell and attaches touch, click and long-click handlers to it. In
 * uninstall mode a tap toggles the item's selection flag and updates the host activity's
 * select-all checkbox, spinner and done button. Outside it, a tap launches the app as the
 * container user, or routes through an unlock or restart screen when the container is not ACTIVE.
 * Every launch goes through LaunchApp, which holds a CPU boost from the inner DVFSWrapper around
 * the start call, and the adapter reads the host activity's drag, more-layout and user-id fields
 * throughout.
 */
package com.sec.knox.foldercontainer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.DVFSHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides serving as the per-cell touch listener, the adapter also implements item clicks;
 * onItemClick runs logic similar to the per-cell click listener but refreshes the whole grid
 * instead of one checkbox.
 */
public class KnoxFolderAppInfoAdapter extends BaseAdapter implements View.OnTouchListener, AdapterView.OnItemClickListener {
    private Context mContext;
    /**
     * Held by reference, so selection flags written here are seen by whoever passed the list in,
     * and getCount and getItem read it live.
     */
    private List<KnoxAppInfo> mListAppInfo;
    private boolean mIsUninstallMode;
    private int mIsScrollMode;
    private KnoxShortcutUtil mShortcutUtil;

    /**
     * Cached once in the constructor; it picks the cell layout and, together with the tablet
     * check, whether drag mode shrinks cells.
     */
    private boolean isKnoxVersionPostV24AndNewModel = false;
    private DVFSWrapper mBooster;
    /**
     * Starts as INLINE and is not reassigned anywhere in this class, so acquire boosts
     * synchronously on the calling thread.
     */
    private BoostKind mBoosterEnabled = BoostKind.INLINE;
    /**
     * Main-looper handler, used only by the DELAYED boost strategy to post boostOn.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private FolderContainer mActivity;

    public KnoxFolderAppInfoAdapter (FolderContainer activity, List<KnoxAppInfo> list) {
        mActivity = activity;
        // The base context is used for inflating cells, building badges and starting activities.
        mContext = mActivity.getBaseContext();
        mListAppInfo = list;
        mShortcutUtil = KnoxShortcutUtil.getInstance(mContext);
        mBooster = new DVFSWrapper();
        isKnoxVersionPostV24AndNewModel = Utils.isKnoxVersionPostV24AndNewModel();
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        // getView tags each cell with its own entry, so the tag identifies the item under the
        // finger.
        final KnoxAppInfo appInfo = (KnoxAppInfo) v.getTag();
        final ImageView ivIcon = (ImageView) v.findViewById(R.id.knox_app_icon);

        // Press feedback is suppressed while the more layout or drag mode is showing.
        if (!mActivity.isMoreLayout && !mActivity.isDragMode) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (!mIsUninstallMode) {
                    // The pressed-look bitmap is shown at once and the plain icon is restored 100
                    // ms later, whether or not ACTION_UP arrives.
                    Bitmap pressedIconImage = mShortcutUtil.visualizeIcon(appInfo.getIcon());
                    ivIcon.setImageBitmap(pressedIconImage);
                    Handler mHandler = new Handler();

                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            ivIcon.setImageDrawable(appInfo.getIcon());
                        }
                    }, 100);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // ACTION_UP and ACTION_OUTSIDE restore the plain icon immediately.
                ivIcon.setImageDrawable(appInfo.getIcon());
            } else if (action == MotionEvent.ACTION_OUTSIDE) {
                ivIcon.setImageDrawable(appInfo.getIcon());
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click and long-click
        // handling still runs.
        return false;
    }

    @Override
    public int getCount() {
        return mListAppInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return mListAppInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final KnoxAppInfo entry = mListAppInfo.get(position);

        // A convertView is reused only outside drag mode; during drag mode every bind inflates a
        // fresh cell. Either way pView is overwritten, so each entry remembers the cell currently
        // showing it.
        if( convertView != null && !mActivity.isDragMode ) {
            entry.pView = convertView;
            // A cell inflated during drag mode may have been shrunk.
            entry.pView.setScaleX(1.0f);
            entry.pView.setScaleY(1.0f);
        } else {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            if(isKnoxVersionPostV24AndNewModel == true) {
                entry.pView = inflater.inflate(R.layout.knox_app_folder_info2, parent, false);
            } else {
                entry.pView = inflater.inflate(R.layout.knox_app_folder_info, parent, false);
            }
        }

        // Set Icon
        ImageView ivIcon = (ImageView) entry.pView.findViewById(R.id.knox_app_icon);
        ivIcon.setImageDrawable(entry.getIcon());
        ivIcon.setVisibility(View.VISIBLE);
        TextView tvName = (TextView) entry.pView.findViewById(R.id.knox_app_name);
        tvName.setText(entry.getName());

        // Set Check Box
        final CheckBox cbUninstallIcon = (CheckBox) entry.pView.findViewById(R.id.knox_app_delete_icon);
        // Entries with removeableFlag 1 get no checkbox unless addibleFlag is 4; for example
        // removeableFlag 1 with addibleFlag 4 still shows one. A visible checkbox mirrors the
        // selection flag, where 1 means selected.
        if (mIsUninstallMode) {
            if (entry.removeableFlag ==1 && entry.addibleFlag != 4) {
                cbUninstallIcon.setVisibility(View.GONE);
            } else {
                cbUninstallIcon.setVisibility(View.VISIBLE);
                cbUninstallIcon.setChecked((entry.getIsSelected() == 1));
            }
        } else {
            cbUninstallIcon.setVisibility(View.GONE);
        }

        // Set BadgeIcon
        ImageView ivBadgeIcon = (ImageView) entry.pView.findViewById(R.id.knox_app_badge_icon);
        // A badge is drawn only outside uninstall mode and only for a non-zero count, with a new
        // drawable built on every bind.
        if (!mIsUninstallMode) {
            int badgeCount = entry.getBadgeCount();
            if (badgeCount != 0) {
                ivBadgeIcon.setVisibility(View.VISIBLE);
                Drawable badge = KnoxShortcutUtil.createBadgeDrawable(mContext, badgeCount);
                ivBadgeIcon.setImageDrawable(badge);
            } else {
                ivBadgeIcon.setVisibility(View.GONE);
            }
        } else {
            ivBadgeIcon.setVisibility(View.GONE);
        }
        // Listeners are reattached on every bind, so the click listener below closes over this
        // bind's checkbox, which lives in the same cell.
        entry.pView.setOnTouchListener(this);
        entry.pView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                KnoxAppInfo appInfo = (KnoxAppInfo) v.getTag();

                // While the more layout or drag mode is up, a tap only calls showMoreLayout(false)
                // and does not act on the item.
                if (!mActivity.isMoreLayout && !mActivity.isDragMode) {
                    if (mIsUninstallMode) {
                        // Same rule as the checkbox visibility above: items without a checkbox
                        // ignore taps.
                        if (appInfo.removeableFlag == 1 && appInfo.addibleFlag != 4) {
                            // Do nothing
                        } else {
                            // Toggles the flag between 0 and 1 and keeps the checkbox in step.
                            if (appInfo.getIsSelected() == 1) {
                                appInfo.setIsSelected(0);
                                cbUninstallIcon.setChecked(false);
                            } else {
                                appInfo.setIsSelected(1);
                                cbUninstallIcon.setChecked(true);
                            }
                            v.setTag(appInfo);
                            mActivity.mGridMain.refreshDrawableState();

                            // The count comes from a full scan. Select-all is checked only when
                            // every item is selected, and done is enabled when at least one is;
                            // with 3 items and 2 selected, select-all is cleared and done is
                            // enabled.
                            int count = getSelectedItemCount();
                            mActivity.setSpinnerItems(count);
                            if(count == 0) {
                                if (mActivity.mBtnCheck != null) {
                                    mActivity.mBtnCheck.setChecked(false);
                                }
                                mActivity.enableDoneBtn(false);
                            } else {
                                if (mActivity.mBtnCheck != null) {
                                    if (count == mListAppInfo.size()) {
                                        mActivity.mBtnCheck.setChecked(true);
                                    } else {
                                        mActivity.mBtnCheck.setChecked(false);
                                    }
                                }
                                mActivity.enableDoneBtn(true);
                            }
                        }
                    } else {
                        try {
                            // The state manager is queried per tap, so the launch path follows the
                            // container's current state.
                            if ( !mActivity.mPM.getStateManager(mActivity.mCurrentUserId).inState(PersonaState.ACTIVE) ) {
                                PersonaInfo personaInfo = mActivity.mPM.getPersonaInfo(mActivity.mCurrentUserId);
                                // While the container is restarting, a notice activity is started
                                // as the parent user from getParentId, and the container id
                                // travels in the userid extra; a failed start is only logged.
                                if(personaInfo != null && personaInfo.needsRestart && personaInfo.isRestarting ) {
                                    Log.d("KnoxFolderAppInfoAdapter", "container is currently being restarted.");
                                    Intent intent = new Intent();
                                    intent.setClassName("com.sec.knox.switcher", "com.sec.knox.switcher.ContainerKLMSLockedActivity");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("type", 3);
                                    intent.putExtra("userid", mActivity.mCurrentUserId);

                                    try{
                                        mContext.startActivityAsUser(intent, new UserHandle(personaInfo.getParentId()));
                                    }catch(Exception ex) {
                                        Log.d("KnoxFolderAppInfoAdapter", "startActivityAdminLocked Exception: " + ex.toString());
                                    }
                                } else {
                                    // Otherwise the target package and activity travel as extras
                                    // to an agent activity, and mUnlockReq is set on the host only
                                    // when that start succeeded.
                                    Intent intent = new Intent();
                                    ComponentName component = new ComponentName("com.sec.knox.containeragent2", "com.sec.knox.containeragent2.ui.lwc.TransparentActivity");
                                    intent.setComponent(component);
                                    intent.setAction("android.intent.action.MAIN");
                                    intent.putExtra("launchPkg", appInfo.mPkgName);
                                    intent.putExtra("launchActivity", appInfo.activityName);
                                    if (LaunchApp(intent)) {
                                        mActivity.mUnlockReq = true;
                                    }
                                }
                            } else {
                                // An ACTIVE container gets a launcher-style intent; NEW_TASK is
                                // required because the start comes from a non-activity context.
                                Intent intent = new Intent();
                                ComponentName component = new ComponentName(appInfo.mPkgName, appInfo.activityName);
                                intent.setComponent(component);
                                intent.setAction("android.intent.action.MAIN");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                LaunchApp(intent);
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                } else {
                    // Reached when the more layout or drag mode is showing.
                    mActivity.showMoreLayout(false);
                }
            }
        });

        entry.pView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long clicks act only outside uninstall mode; the plain icon is put back first so
                // the pressed bitmap from onTouch is not left on the view being handed over.
                if (!mIsUninstallMode) {
                    KnoxAppInfo appInfo = (KnoxAppInfo) v.getTag();
                    ImageView ivIcon = (ImageView) v.findViewById(R.id.knox_app_icon);
                    // Show an icon as a default intead of icon with visualize effect.
                    ivIcon.setImageDrawable(appInfo.getIcon());
                    mActivity.ItemLongClick(v);
                    return false;
                }
                return false;
            }
        });
        // Drag mode shrinks the cell to 85% on the older layout or on tablets; the reuse branch
        // above resets the scale to 1.0.
        if (mActivity.isDragMode) {
            if(isKnoxVersionPostV24AndNewModel == false || Utils.isTablet()) {
                entry.pView.setScaleX(0.85f);
                entry.pView.setScaleY(0.85f);
            }
        }
        // Set last, because every handler attached above reads the entry back from this tag.
        entry.pView.setTag(entry);
        return entry.pView;
    }

    /**
     * The booster is released on both the success path and the failure path, so a launch that
     * throws does not leave the CPU boost held. Launches always start as the folder's current
     * user. Returns whether the start went through.
     */
    public boolean LaunchApp(Intent intent) {
        try {
            Log.i("LaunchApp", "component:" + intent.getComponent());
            // The boost spans only the synchronous start call: it is acquired before the launch
            // notification and the start, and released as soon as the start returns or throws.
            mBooster.acquire();
            mBooster.onAppLaunchEvent(intent);
            mContext.startActivityAsUser(intent,new UserHandle(mActivity.mCurrentUserId));
            mBooster.release();
            return true;
        } catch (Exception e) {
            Log.e("LaunchApp", "startActivityAsUser: " + e);
            mBooster.release();
            return false;
        }
    }

    public void scrollStateChanged(int status) {
        mIsScrollMode = status;
    }

    /**
     * Entering uninstall mode disables done, while leaving it does not touch the button. Selection
     * flags are not cleared, and cells show the mode only after a rebind, since getView reads it
     * at bind time.
     */
    public void setUninstallMode(boolean mode) {
        mIsUninstallMode = mode;
        if (mIsUninstallMode == true) {
            mActivity.enableDoneBtn(false);
        }
    }

    // Count of selected items
    public int getSelectedItemCount() {
        // Null entries are skipped, and only a flag of exactly 1 counts; for example flags 1, 0, 1
        // give 2.
        KnoxAppInfo kInfo;
        int size = mListAppInfo.size();
        int totalCount = 0;
        for (int i = 0; i < size; i++) {
            kInfo = mListAppInfo.get(i);
            if (kInfo != null && kInfo.getIsSelected() == 1) {
                totalCount++;
            }
        }
        return totalCount;
    }

    //Get the List of Selected Item information for Uninstall Mode
    public List<KnoxAppInfo> getSelectedItemList() {
        KnoxAppInfo kInfo;
        // Returns a new list, in list order, holding the same entry objects.
        List<KnoxAppInfo> rList = new ArrayList<KnoxAppInfo>();
        int size = mListAppInfo.size();
        for(int i = 0; i < size; i++) {
            kInfo = mListAppInfo.get(i);
            if (kInfo != null && kInfo.getIsSelected() == 1) {
                rList.add(kInfo);
            }
        }
        return rList;
    }

    //Set All Selection staus that whether status is UnSelect All or Select All
    public void setAppSelectionStatus(int status) {
        // Writes the status to every entry, including those without a checkbox, and refreshes no
        // views.
        for (int i = 0; i < mListAppInfo.size(); i++) {
            mListAppInfo.get(i).setIsSelected(status);
        }
    }
    // Uninstall mode
    public List<KnoxAppInfo> getUninstallSelectedItems() {
        return getSelectedItemList();
    }

    /**
     * Restores saved selections by matching package and activity name, marking only the first
     * match per saved item. Existing flags are never cleared, so the result counts restored
     * entries rather than total selections: 3 saved items with 2 still present return 2, and a
     * duplicate saved item counts twice. A null list returns 0.
     */
    public int setUninstallSelectedItems(List<KnoxAppInfo> listSelectedAppInfo) {
        int cntSelected = 0;
        KnoxLog.d("KnoxFolderAppInfoAdapter", "setUninstallSelectedItmes start");

        if (listSelectedAppInfo != null) {
            KnoxLog.d("KnoxFolderAppInfoAdapter", "mListSelectedAppInfo.size()= "+listSelectedAppInfo.size());
            KnoxLog.d("KnoxFolderAppInfoAdapter", "mListAppInfo.size()= "+mListAppInfo.size());

            for (int i = 0; i < listSelectedAppInfo.size(); i++) {
                KnoxAppInfo iInfo = listSelectedAppInfo.get(i);
                for (int j = 0; j < mListAppInfo.size(); j++) {
                    KnoxAppInfo jInfo = mListAppInfo.get(j);
                    if (iInfo.mPkgName.equals(jInfo.mPkgName) && iInfo.activityName.equals(jInfo.activityName)) {
                        KnoxLog.d("KnoxFolderAppInfoAdapter", "pkgName= "+iInfo.mPkgName+", activityName= "+iInfo.activityName);
                        jInfo.setIsSelected(1);
                        cntSelected++;
                        break;
                    }
                }
            }
        }
        return cntSelected;
    }

    /**
     * Strategies for when the CPU boost is switched on; acquire dispatches on the chosen value.
     */
    private enum BoostKind {
        DISABLED,
        INLINE,
        DELAYED,
        ASYNCRONOUS;
        private static BoostKind gValues[] = values();
    }

    /**
     * Wraps two helpers: one is acquired and released around each launch, and the other is only
     * told the class name being launched.
     */
    private class DVFSWrapper {
        private DVFSHelper mCpuMaxBooster = null;
        private DVFSHelper mLauncherBooster = null;
        private Thread mThread = null;

        public DVFSWrapper() {
            mCpuMaxBooster = new DVFSHelper(mContext, 14);
            mLauncherBooster = new DVFSHelper(mContext, "LAUNCHER_BOOST",
                    12, 0);
            int[] coreTable = mCpuMaxBooster.getSupportedCPUCoreNum();
            // The first supported core count is added as the CORE_NUM option only when the helper
            // reports a table.
            if (coreTable != null) mCpuMaxBooster.addExtraOption("CORE_NUM", coreTable[0]);
        }

        public void acquire() {
            switch (mBoosterEnabled) {
                case DISABLED:
                    break;
                case INLINE:
                    boostOn();
                    break;
                case DELAYED:
                    // DELAYED posts the boost to the main looper, so it can begin after the launch
                    // it was meant to cover.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boostOn();
                        }
                    });
                    break;
                case ASYNCRONOUS:
                    // ASYNCRONOUS boosts on a new thread, and boostOff joins it before releasing.
                    mThread = new Thread("DVFS Wrapper") {
                        @Override
                        public void run() {
                            boostOn();
                        }
                    };
                    mThread.start();
                    break;
                default:
                    Log.e("KnoxFolderAppInfoAdapter", "Unexpected value " + mBoosterEnabled.ordinal());
            }
        }

        public void release() {
            boostOff();
        }

        private void boostOn() {
            mCpuMaxBooster.acquire("Launcher_touch");
        }

        private void boostOff() {
            if (mThread != null) {
                try {
                    // Joining makes sure the thread's acquire has run before release, so a release
                    // cannot come first and leave the boost held; an interrupt is printed and the
                    // release still happens.
                    mThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mThread = null;
            }
            mCpuMaxBooster.release();
        }

        public void onAppLaunchEvent(Intent intent) {
            // Intents without a component skip the launcher notification; every launch built in
            // this adapter sets one.
            if (intent.getComponent() != null) {
                mLauncherBooster.onAppLaunchEvent(mContext, intent.getComponent()
                        .getClassName());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        // Unlike the per-cell listener, this path skips the more-layout and drag checks and does
        // not touch a checkbox directly.
        KnoxAppInfo appInfo = (KnoxAppInfo) v.getTag();

        if (mIsUninstallMode) {
            if (appInfo.removeableFlag == 1 && appInfo.addibleFlag != 4) {
                // Do nothing
            } else {
                if (appInfo.getIsSelected() == 1) {
                    appInfo.setIsSelected(0);
                } else {
                    appInfo.setIsSelected(1);
                }
                v.setTag(appInfo);
                mActivity.mGridMain.refreshDrawableState();

                // Rebinding the whole grid lets getView redraw each checkbox from its flag.
                mActivity.mKnoxAppAdapter.notifyDataSetChanged();
                mActivity.mGridMain.invalidateViews();
                int count = getSelectedItemCount();
                mActivity.setSpinnerItems(count);
                if (count == 0) {
                    if (mActivity.mBtnCheck != null) {
                        mActivity.mBtnCheck.setChecked(false);
                    }
                    mActivity.enableDoneBtn(false);
                } else {
                    if (mActivity.mBtnCheck != null) {
                        if (count == mListAppInfo.size()) {
                            mActivity.mBtnCheck.setChecked(true);
                        } else {
                            mActivity.mBtnCheck.setChecked(false);
                        }
                    }
                    mActivity.enableDoneBtn(true);
                }
            }
        } else {
            try {
                // The launch branches match the per-cell click listener: restart notice, agent
                // activity, or direct launch as the container user.
                if ( !mActivity.mPM.getStateManager(mActivity.mCurrentUserId).inState(PersonaState.ACTIVE) ) {
                    PersonaInfo personaInfo = mActivity.mPM.getPersonaInfo(mActivity.mCurrentUserId);
                    if(personaInfo != null && personaInfo.needsRestart && personaInfo.isRestarting ) {
                        Log.d("KnoxFolderAppInfoAdapter", "container is currently being restarted.");
                        Intent intent = new Intent();
                        intent.setClassName("com.sec.knox.switcher", "com.sec.knox.switcher.ContainerKLMSLockedActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("type", 3);
                        intent.putExtra("userid", mActivity.mCurrentUserId);

                        try{
                            mContext.startActivityAsUser(intent, new UserHandle(personaInfo.getParentId()));
                        }catch(Exception ex) {
                            Log.d("KnoxFolderAppInfoAdapter", "startActivityAdminLocked Exception: " + ex.toString());
                        }
                    } else {
                        Intent intent = new Intent();
                        ComponentName component = new ComponentName("com.sec.knox.containeragent2", "com.sec.knox.containeragent2.ui.lwc.TransparentActivity");
                        intent.setComponent(component);
                        intent.setAction("android.intent.action.MAIN");
                        intent.putExtra("launchPkg", appInfo.mPkgName);
                        intent.putExtra("launchActivity", appInfo.activityName);
                        if (LaunchApp(intent)) {
                            mActivity.mUnlockReq = true;
                        }
                    }
                } else {
                    Intent intent = new Intent();
                    ComponentName component = new ComponentName(appInfo.mPkgName, appInfo.activityName);
                    intent.setComponent(component);
                    intent.setAction("android.intent.action.MAIN");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    LaunchApp(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
