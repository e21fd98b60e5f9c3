/*
 * Lets the user pick which installable packages to add for the user id passed in the intent, asks
 * for their install by broadcast, and closes once installation is reported. Selection state lives
 * in InstallableAppListAdapter. The activity mirrors its count either in a checkbox bar with a
 * count label (post-V24 new model or tablet) or in a phone-style selection label with a Select all
 * / Deselect all popup. Exactly one of these two sets of views is created, so later code tests
 * those fields for null to tell them apart. The Done button is shown only while at least one item
 * is selected, and the selection survives recreation through the saved bundle.
 */
package com.sec.knox.foldercontainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PersonaState;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AppChooserActivity extends Activity implements View.OnClickListener {
    /**
     * Bundle key under which onSaveInstanceState stores the selected apps and
     * restoreListSelectedAppInfo reads them back.
     */
    private static final String LIST_SELECTED_APP_INFO = "list_selected_app_info";
    private List<KnoxAppInfo> list;
    private Drawable defaultbg;
    private Drawable pressedBg;
    private GridView mGridMain;
    private PopupWindow mPopUp;
    private TextView mSelectAll;
    private TextView mDeselectAll;
    private TextView selection;
    private ProgressDialog dialog;
    private InstallCompleteReceiver icr;
    public TextView mSelected;
    private InstallableAppListAdapter mAdapter;
    public Button mDone;
    private PackageInstallManager pkgInstall;
    private PersonaManager mPM;
    private IntentFilter mFilter;
    private BroadcastReceiver mBroadcastReceiver;
    private List<KnoxAppInfo> mListSelectedAppInfo;
    public CheckBox mBtnCheck;
    public RelativeLayout mCheckboxLayout;
    public boolean usingWhiteTheme = true;
    private int mCurrentUserId;
    private ImageView mDivider;
    private boolean isOrientationSupported = false;
    private boolean isKnoxVersionPostV24AndNewModel = false;
    /**
     * Set to the latest created instance in onCreate; this class never clears it.
     */
    static AppChooserActivity MACTIVITY = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MACTIVITY = this;
        setContentView(R.layout.activity_add_apps);
        // Defaults to user 0 when the intent carries no user id. The same id is used for the
        // package list, the install broadcast and the persona state check in onResume.
        mCurrentUserId = getIntent().getIntExtra("userid", 0);
        mPM = (PersonaManager) getSystemService("persona");
        pkgInstall = new PackageInstallManager(this, mPM, mCurrentUserId);
        // Loaded once per creation. The grid, the all-selected test in setSpinnerItems and the
        // empty check in onResume all use this same list.
        list = pkgInstall.getPackagesToInstall(false);
        mGridMain = (GridView) findViewById(R.id.knox_app_list);
        mDone = (Button) findViewById(R.id.knox_app_list_btn_done);
        mDone.setVisibility(View.GONE);
        defaultbg = getResources().getDrawable(R.drawable.tw_spinner_ab_default_holo_dark_am);
        pressedBg = getResources().getDrawable(R.drawable.tw_spinner_ab_focused_holo_dark_am);

        isOrientationSupported = Utils.isLauncherOrientationSupported();
        isKnoxVersionPostV24AndNewModel = Utils.isKnoxVersionPostV24AndNewModel();
        if (!isOrientationSupported) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The else-if below is the exact negation of this test, so one branch always runs. Either
        // the checkbox bar views or the phone selection label and popup are set up, never both.
        if (isKnoxVersionPostV24AndNewModel || Utils.isTablet()) {
            if (!isOrientationSupported) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            mCheckboxLayout = (RelativeLayout) findViewById(R.id.add_checkbox_layout);
            mBtnCheck = (CheckBox) findViewById(R.id.add_checkbox);
            mCheckboxLayout.setVisibility(View.VISIBLE);
            mBtnCheck.setChecked(false);
            mBtnCheck.requestFocus(); // set focus to all selection key
            mSelected = (TextView) findViewById(R.id.selected_item);
            mSelected.setVisibility(View.VISIBLE);
        } else if (!isKnoxVersionPostV24AndNewModel || !Utils.isTablet()) {
            selection = (TextView) findViewById(R.id.item_selection);
            selection.setVisibility(View.VISIBLE);
            selection.setBackground(defaultbg);
            mPopUp = getPopupDisplay();
        }

        // Runs before mAdapter exists and before the checkbox listeners are attached, so
        // unchecking the box here only resets text and cannot reach the adapter.
        setSpinnerItems(0);

        if (usingWhiteTheme) {
            mGridMain.setBackgroundColor(getResources().getColor(R.color.white));
            dialog = new ProgressDialog(new ContextThemeWrapper(this,
                    android.R.style.Theme_DeviceDefault_Light));
        } else {
            dialog = new ProgressDialog(new ContextThemeWrapper(this,
                    android.R.style.Theme_DeviceDefault));
        }

        if (mCheckboxLayout != null) {
            // Mirrors presses on the whole bar into the checkbox's ripple so the box looks
            // pressed. Returning false lets the click listener below still fire.
            mCheckboxLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        RippleDrawable mRippleDrawable = getCheckBoxRipple();
                        if (mRippleDrawable != null) {
                            mRippleDrawable.setState(new int[] {
                                    android.R.attr.state_pressed,
                                    android.R.attr.state_enabled
                            });
                        }
                    }
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                        RippleDrawable mRippleDrawable = getCheckBoxRipple();
                        if (mRippleDrawable != null) {
                            mRippleDrawable.setState(new int[] {});
                        }
                    }
                    return false;
                }
            });
            mCheckboxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mBtnCheck != null) {
                        // The new state is the opposite of the current one, so it is sent to the
                        // adapter first and the box is toggled after; for example, an unchecked
                        // box sends 1 and selects all.
                        mAdapter.setAppSelectionStatus(!mBtnCheck.isChecked() ? 1 : 0);
                        mBtnCheck.setChecked(!mBtnCheck.isChecked());
                    }
                }
            });
        }

        if (mBtnCheck != null) { // common for phone and tablet
            mBtnCheck.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
            mBtnCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a pressed or focused box applies its state to every item. A
                    // programmatic change, such as setSpinnerItems checking the box once all items
                    // were picked one by one, just refreshes the text, grid and Done button.
                    if (buttonView.isPressed() || buttonView.isFocused()) {
                        mAdapter.setAppSelectionStatus(isChecked ? 1 : 0);
                    }
                    // When checked, the label shows the full item count; otherwise it shows the
                    // adapter's own selected count.
                    setTextSelected(isChecked ? mAdapter.getCount() : mAdapter.getSelectedItemCount());
                    mAdapter.notifyDataSetChanged();
                    setDoneBtnStatus();
                }
            });
            mBtnCheck.setOnKeyListener(FocusHelper.CHECKBOX_ALL_KEY_LISTENER);
        }
        
        // On tablets, tapping the count label flips between all and none, updating the box,
        // adapter and label directly rather than through the change listener.
        if (mSelected != null && Utils.isTablet()) {
            mSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mBtnCheck.isChecked()) {
                        mBtnCheck.setChecked(false);
                        mAdapter.setAppSelectionStatus(0);
                        setTextSelected(0);
                    } else {
                        mBtnCheck.setChecked(true);
                        mAdapter.setAppSelectionStatus(1);
                        setTextSelected(mAdapter.getCount());
                    }
                    mAdapter.notifyDataSetChanged();
                    setDoneBtnStatus();
                }
            });
        }
        
        if (selection != null) { // for phone
            selection.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View view) {
                    selection.setBackground(pressedBg);
                    // Chooses the popup entries from the selection. All selected shows only
                    // Deselect all, none shows only Select all, and a partial selection shows
                    // both. The divider is hidden only in the first case.
                    if (mAdapter.getSelectedItemCount() == mAdapter.getCount()) {
                        mSelectAll.setVisibility(View.GONE);
                        mDeselectAll.setVisibility(View.VISIBLE);
                        mDivider.setVisibility(View.GONE);
                    } else if (mAdapter.getSelectedItemCount() == 0) {
                        mSelectAll.setVisibility(View.VISIBLE);
                        mDeselectAll.setVisibility(View.GONE);
                        mDivider.setVisibility(View.VISIBLE);
                    } else if (mAdapter.getSelectedItemCount() > 0) {
                        mSelectAll.setVisibility(View.VISIBLE);
                        mDeselectAll.setVisibility(View.VISIBLE);
                        mDivider.setVisibility(View.VISIBLE);
                    }
                    // The same tap toggles the popup; it opens below the label, shifted right by
                    // the popup_x_offset integer.
                    if (!mPopUp.isShowing()) {
                        int popupWidth = getResources().getInteger(R.integer.popup_x_offset);
                        mPopUp.showAsDropDown(selection, popupWidth, 0);
                    } else {
                        mPopUp.dismiss();
                    }
                }
            });
        }		

        mDone.setOnClickListener(this);
        icr = new InstallCompleteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sec.knox.action.APP_INSTALLED");
        // Only a sender that may act across users, as the container agent does, is heard.
        registerReceiver(icr, filter, "android.permission.INTERACT_ACROSS_USERS", null);

        // Created after the listeners above, which only touch it on later user events. The restore
        // below and the grid both need it to exist.
        mAdapter = new InstallableAppListAdapter(this, list);

        // On recreation, the rotation marker is consumed and the saved selection is reapplied
        // before the adapter is attached to the grid.
        if (savedInstanceState != null) {
            if (getIntent().getBooleanExtra("is_device_rotated", false)) {
                getIntent().removeExtra("is_device_rotated");
            }
            restoreListSelectedAppInfo(savedInstanceState);
        }
        mGridMain.setAdapter(mAdapter);
        mGridMain.setOnItemClickListener(mAdapter);
    }

    private RippleDrawable getCheckBoxRipple() {
        RippleDrawable mRippleDrawable = null;
        Drawable mDrawable = mBtnCheck.getBackground();
        if (mDrawable instanceof RippleDrawable) {
            mRippleDrawable = (RippleDrawable) mDrawable;
        }
        return mRippleDrawable;
    }

    /**
     * Reapplies a non-empty saved selection to the adapter, updates whichever count label exists,
     * and shows Done if anything is selected. It needs mAdapter to be already set.
     */
    private void restoreListSelectedAppInfo(Bundle bundle) {
        if (bundle.containsKey(LIST_SELECTED_APP_INFO)) {
            mListSelectedAppInfo = bundle.getParcelableArrayList(LIST_SELECTED_APP_INFO);
            if (mListSelectedAppInfo != null && mListSelectedAppInfo.size() > 0) {
                mAdapter.setSelectedInstallApps(mListSelectedAppInfo);
                mAdapter.notifyDataSetChanged();
                if (selection != null) {
                    setTextSelection(mAdapter.getSelectedItemCount());
                } else {
                    setTextSelected(mAdapter.getSelectedItemCount());
                }
            }
        }
        if(mAdapter.getSelectedItemCount() > 0){
            mDone.setEnabled(true);
            mDone.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(final View view) {
        if (selection != null) {
            selection.setBackground(defaultbg);
        }
        // For Done, the orientation is locked, the screen is kept on and a non-cancelable dialog
        // is shown, then the install request goes out. The dialog stays until
        // InstallCompleteReceiver hears back.
        if (view.getId() == R.id.knox_app_list_btn_done) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog.setMessage(getString(R.string.installing));
            dialog.setCancelable(false);
            dialog.show();
            Utils.insideCall = true;
            // mPopUp exists only alongside the phone label, so selection is checked first.
            if (selection != null && mPopUp.isShowing()) {
                mPopUp.dismiss();
            }
            Intent installIntent = new Intent("knox.lwc.action.INSTALL_APK");
            installIntent.putExtra("from_app",
                    "KnoxSetupWizardClient");
            installIntent.putExtra("userid", mCurrentUserId);
            // Each selected app becomes a [package, activity] pair; see getInstallComponentList.
            installIntent.putExtra("packages",
                    getInstallComponentList(mAdapter.getSelectedItemList()));
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Sent as the container user taken from the intent.
            sendBroadcastAsUser(installIntent, new UserHandle(mCurrentUserId));
        } else if (view.getId() == R.id.select_all) {
            mAdapter.setAppSelectionStatus(1);
            setTextSelection(mAdapter.getSelectedItemCount());
            mPopUp.dismiss();
            mAdapter.notifyDataSetChanged();
            setDoneBtnStatus();
        } else if (view.getId() == R.id.deselect_all) {
            mAdapter.setAppSelectionStatus(0);
            setTextSelection(0);
            mPopUp.dismiss();
            mAdapter.notifyDataSetChanged();
            setDoneBtnStatus();
        }
    }

    /**
     * Formats the phone selection label. It shows a bare padded number when the flag (re-read on
     * each call) or the tablet test holds; otherwise it shows the knox_shortcut_selected string
     * padded with spaces. Callers reach it only when selection exists.
     */
    private void setTextSelection(int value) {
        isKnoxVersionPostV24AndNewModel = Utils.isKnoxVersionPostV24AndNewModel();
        if (isKnoxVersionPostV24AndNewModel || Utils.isTablet()) {
            selection.setText(" " + value + "   ");
        } else if (!isKnoxVersionPostV24AndNewModel || !Utils.isTablet()) {
            selection.setText(" "
                    + String.format(getString(R.string.knox_shortcut_selected),
                            value) + "   ");
        }
    }

    /**
     * Zero shows the selected_item placeholder in the action bar colour. With orientation support,
     * a count uses the formatted string and keeps the current colour; otherwise it shows the bare
     * number in white, so 3 shows "3".
     */
    public void setTextSelected(int value) {
        if (value == 0) {
            mSelected.setTextColor(getColor(R.color.action_bar_text_color));
            mSelected
                    .setText(String
                            .format(getResources()
                                    .getString(R.string.selected_item)));
        } else if (isOrientationSupported) {
            mSelected
                    .setText(" "
                            + String.format(getString(R.string.knox_shortcut_selected),
                                    value) + "   ");
        }else {
            mSelected.setTextColor(getColor(R.color.white));
            mSelected.setText(value + "");
        }
    }

    public void setTextBtnCheck(int value) {
        // Shows the count followed by a space as the checkbox's own label.
        mBtnCheck.setText(value + " ");
    }

    /**
     * Syncs the count display with noItems. In the phone layout it updates the label and closes
     * the popup. Otherwise it updates the count label and checks the box only when noItems equals
     * the list size, so 4 of 4 checks it and 3 of 4 clears it.
     */
    public void setSpinnerItems(int noItems) {
        if(selection != null) {
            setTextSelection(noItems);
            selection.setBackground(defaultbg);
            if (mPopUp.isShowing())
                mPopUp.dismiss();
        } else {
            setTextSelected(noItems);
            if (noItems == list.size()) {
                mBtnCheck.setChecked(true);
            } else {
                mBtnCheck.setChecked(false);
            }
        }
    }

    /**
     * Builds the broadcast payload; two selected apps give [[pkgA, actA], [pkgB, actB]]. As a side
     * effect, each package is also added to the non-secure app list through PersonaManager before
     * the broadcast is sent.
     */
    private ArrayList<ArrayList<String>> getInstallComponentList(
            List<KnoxAppInfo> selectedItemList) {
        ArrayList<ArrayList<String>> appPkgList = new ArrayList<ArrayList<String>>();
        for (KnoxAppInfo pkg : selectedItemList) {
            ArrayList<String> app = new ArrayList<String>();
            app.add(0, pkg.mPkgName);
            app.add(1, pkg.activityName);
            appPkgList.add(app);
            mPM.addPackageToNonSecureAppList(pkg.mPkgName);
        }
        return appPkgList;
    }

    /**
     * Inflates the popup and hooks its two entries to this activity's onClick. It also fills
     * mSelectAll, mDeselectAll and mDivider, which the label's click handler needs.
     */
    private PopupWindow getPopupDisplay() {
        final LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_items, null);
        PopupWindow popup = new PopupWindow(popupView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mSelectAll = (TextView) popupView.findViewById(R.id.select_all);
        mDeselectAll = (TextView) popupView.findViewById(R.id.deselect_all);
        mDivider = (ImageView) popupView.findViewById(R.id.divider);
        mSelectAll.setOnClickListener(this);
        mDeselectAll.setOnClickListener(this);
        popup.setContentView(popupView);
        return popup;
    }

    /**
     * Redraws the grid, then resyncs the count display and Done button with the adapter's current
     * selection.
     */
    public void invalidateView() {
        mGridMain.refreshDrawableState();
        mAdapter.notifyDataSetChanged();
        mGridMain.invalidateViews();
        setSpinnerItems(mAdapter.getSelectedItemCount());
        setDoneBtnStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KnoxLog.d("AppChooserActivity", "onDestroy();");
        // Called here as well as in onStop; the hasExtra guard in saveRotationState keeps a second
        // call from changing a marker that is already set.
        saveRotationState();
        unregisterReceiver(icr);
        unregisterReceiver(mBroadcastReceiver);
    }

    // to capture the back press
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KnoxLog.d("AppChooserActivity", "onKeyDown ");
        // Back finishes the activity, but the event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            KnoxLog.d("AppChooserActivity", "onKeyDown: KEYCODE_BACK");
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setDoneBtnStatus() {
        if (mAdapter.getSelectedItemCount() == 0) {
            mDone.setEnabled(false);
            mDone.setVisibility(View.GONE);
        } else {
            mDone.setEnabled(true);
            mDone.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // close the chooser when the home key is pressed
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // finish does not return, so the rest of onResume still runs after it.
        if (list.size() == 0) { // nothing left to install
            finish();
        }
        // A new receiver is registered on every resume, so the one of the last resume goes first.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        // Finishes on ACTION_CLOSE_SYSTEM_DIALOGS only when its reason extra is "homekey"; other
        // reasons are ignored.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                    String reason = intent.getStringExtra("reason");
                    if ("homekey".equals(reason)) {
                        finish();
                        KnoxLog.d("AppChooserActivity", "ACTION_CLOSE_SYSTEM_DIALOGS: KEYCODE_HOME");
                    }
                }
            }
        };
        registerReceiver(mBroadcastReceiver, mFilter);
        if (Utils.isEnabledShowBtnBg(this)) {
            mDone.setBackground(getDrawable(R.drawable.tw_btn_background_material_light));
        }
        // Leaves as soon as the container user is not in the ACTIVE persona state.
        if (!mPM.getStateManager(mCurrentUserId).inState(PersonaState.ACTIVE)) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps a snapshot of the adapter's selection; the saved bundle, not this field, is what
        // restoreListSelectedAppInfo reads.
        mListSelectedAppInfo = mAdapter.getSelectedItemList();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        // Read back by restoreListSelectedAppInfo when onCreate gets a non-null bundle.
        savedInstance.putParcelableList(LIST_SELECTED_APP_INFO, mAdapter.getSelectedItemList());
        super.onSaveInstanceState(savedInstance);
    }

    @Override
    protected void onStop() {
        saveRotationState();
        super.onStop();
    }

    /**
     * Marks the intent with is_device_rotated when orientation is supported and the activity is
     * stopping for a configuration change; onCreate removes the marker on restore. The hasExtra
     * check leaves an existing marker untouched.
     */
    private void saveRotationState() {
        if (isOrientationSupported && !getIntent().hasExtra("is_device_rotated")) {
            if (isChangingConfigurations()) {
                getIntent().putExtra("is_device_rotated", true);
            } else {
                getIntent().removeExtra("is_device_rotated");
            }
        }
    }

    /**
     * Closes the chooser once installation is reported. Every app still selected in the adapter is
     * added for the container user, then the progress dialog shown by Done is dismissed.
     */
    private class InstallCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.sec.knox.action.APP_INSTALLED")) {
                KnoxLog.d("AppChooserActivity", "App Installation Complete - Inside App Chooser Activity !!");
                // Reads the adapter's selection at the moment the broadcast arrives.
                List<KnoxAppInfo> addedPkgList = mAdapter.getSelectedItemList();
                for (KnoxAppInfo pkg : addedPkgList) {
                    Utils.addPackage(context, pkg.mPkgName, mCurrentUserId);
                }
                dialog.dismiss();
                finish();
            }
        }
    }
}
