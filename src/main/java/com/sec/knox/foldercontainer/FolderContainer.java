/*
 * Shows a container's apps as a folder-style grid over a dimmed background and lets the user
 * launch, reorder, remove or copy them to the personal side, lock the container or open its
 * settings. loadAppList fills the shared listAppInfo from a local shortcut database, or rebuilds
 * it from the package manager's launcher activities, and each rebuild wraps that list in a new
 * KnoxFolderAppInfoAdapter on mGridMain. Actions chosen while the container is not active open an
 * unlock activity inside the container and set mUnlockReq plus a queued-action flag, and onResume
 * replays that action once the container is active. The mode flags mIsUninstall and
 * mIsAddToPersonal are read by nearly every method: they filter the list, switch the header to a
 * selection layout and block dragging. onCreate must bind the views and resolve mCurrentUserId
 * before onResume loads anything, and onPause, onSaveInstanceState and onCreate together carry a
 * selection across recreation.
 */
package com.sec.knox.foldercontainer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.IDevicePolicyManager;
import android.app.enterprise.ApplicationPolicy;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.AbstractPersonaObserver;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.container.LightweightConfigurationType;
import com.sec.enterprise.knox.container.RCPPolicy;
import com.sec.knox.foldercontainer.db.KnoxSetupWizardDbHelper;
import com.sec.knox.foldercontainer.db.ShortCutModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FolderContainer extends Activity {

    private static String TAG = "FolderContainer";
    /**
     * Secure settings key read by onKeyDown; when it is 1, Back clears accessibility focus from
     * the more button and the grid before finishing.
     */
    private static String ACCESSIBILITY_ENABLED = "accessibility_enabled";
    /**
     * Static, so the build-number check in onCreate runs once per process: it starts at 0, the
     * first onCreate sets it to 1, and later instances skip the check.
     */
    private static int initFlag = 0;
    KnoxSetupWizardDbHelper mDbHelper;
    KnoxShortcutUtil mShortcutUtil;
    ShortCutModel mSCModel;
    private Button mBtnDone;
    private View mBtnMore;
    public GridView mGridMain;
    private GridView mAddGrid;

    private DevicePolicyManager mDPM;
    private LinearLayout mLayoutMore;
    private ViewGroup mKnoxFolderBg;

    public TextView mTitle;
    private ImageView mTitle1;
    private ImageView mTitle2;
    private ImageView mTitleTop;
    private LinearLayout mTitleBottom;
    private View mTitleTop2;
    private LinearLayout mTitleBottom2;
    public ImageView mCompanyIcon;
    private TextView mEmptyListText;
    private RelativeLayout mFolderArea;
    public ImageView mDragDropBG;
    private RelativeLayout mGrayArea;
    private RelativeLayout mGrayAreaBg;
    private RelativeLayout mHidden;
    protected ImageView mBtnLock;
    private TextView mBtnLockUnlock;
    private ImageView mSeparator;
    private TextView mBtnAdd;
    private TextView mBtnRemove;
    private TextView mBtnSetting;
    private TextView mBtnAddToPersonal;

    public CheckBox mBtnCheck;
    private TextView mSelectAll;
    private TextView mDeselectAll;
    public TextView mSelected;
    private TextView itemSelector;
    private Drawable defaultbg;
    private Drawable pressedBg;
    private PopupWindow mPopUp;

    public TextView mBtnCheckText;
    public RelativeLayout mCheckboxLayout;
    private ImageView mPopupDivider;
    /**
     * Self reference for use inside anonymous listeners and tasks, where this would refer to the
     * listener rather than the activity.
     */
    private FolderContainer mKnoxFolderActivity;
    public KnoxFolderAppInfoAdapter mKnoxAppAdapter;
    private AddIconAdapter addIconAdapter;

    /**
     * Apps in grid order. After loadAppList each entry's position equals its index, but
     * checkAppFlag replaces this reference with a filtered subset in a selection mode, where
     * positions keep their full-list values.
     */
    protected List<KnoxAppInfo> listAppInfo = new ArrayList<KnoxAppInfo>();

    /**
     * Static; holds the base context of the latest instance, set in onCreate and used for system
     * services, preferences and launching activities as another user.
     */
    protected static Context mContext;
    UserHandle mCurrentUserHandle;
    /**
     * Container user id from the userId launch extra; a value of 0 is replaced by 100 in onCreate.
     * Every package, persona, policy and database call uses this id.
     */
    int mCurrentUserId;
    /**
     * Starts from the personaId extra and becomes 1 or 2 when the current user is named KNOX or
     * KNOX II; 1 selects the first theme color, badge and default name, and any other value
     * selects the second set.
     */
    int mCurrentPersonaId;
    public PersonaManager mPM;
    KnoxConfigurationType typeObj;
    private PackageInstallManager pkgInstall;
    IPackageManager iPackageManager;
    EnterpriseKnoxManager mEkm;
    /**
     * Mirrors whether the more menu is open; only showMoreLayout writes it, and Back and Menu keys
     * read it.
     */
    boolean isMoreLayout;
    /**
     * mIsUninstall and mIsAddToPersonal put the grid into selection mode; mAddApp, mRemoveApp and
     * mAddToPersonal record an action asked for while the container was locked, which onResume
     * replays only when mUnlockReq is set and the container is active.
     */
    public boolean mIsUninstall = false;
    public boolean mIsAddToPersonal = false;
    public boolean mAddApp = false;
    public boolean mRemoveApp = false;
    public boolean mAddToPersonal = false;
    public boolean mUnlockReq = false;

    private boolean isMoveAppsToContainerAllowed;
    boolean isFolderType = false;
    private String myKNOXName = null;
    private String customTitle = null;
    private int themeColor = 0;
    String mCurrentModeString;
    boolean mCallMoveToDeskBack = false;
    /**
     * Slot in which the dragged icon is currently drawn during a drag; DRAG_STARTED sets it to the
     * picked item's position and DRAG_ENDED resets it to -1.
     */
    int prevDestPosition = -1;
    /**
     * List position of the item picked up by ItemLongClick; read by every MyDragListener event.
     */
    private int movedAppPosition;

    public boolean isDragMode = false;
    public boolean mIsFadein = false;
    public boolean mIsFadeout = false;

    private Animation fadeInAnimation;
    private AnimationSet fadeOutAnimation;

    private Window mWindow;
    /**
     * Values from R.array.folder_item_info: index 0 is the column count, 1 the row limit, 2 and 3
     * the top and bottom drag-scroll edges (8 and 9 replace them while a hardware keyboard is
     * exposed), and index 4 onward the folder height in dp for one, two, three and more lines of
     * icons.
     */
    int[] matrixLayoutInfos = null;
    int maxGridXCount, maxGridYCount, topPosition, bottomPosition;
    /**
     * Scale factors read from dimens and applied while dragging; setOriginalGridView restores only
     * the grid to 1.0, while the icons are reset when the adapter is reattached.
     */
    float gridMainScale, iconScale;
    final int[] bgImgforDragDrop = {

            R.drawable.knox_popup_menu_bg_1line, R.drawable.knox_popup_menu_bg_2line, R.drawable.knox_popup_menu_bg_3line,
            R.drawable.knox_popup_menu_bg_4line, R.drawable.knox_popup_menu_bg_4line_more_down,
            R.drawable.knox_popup_menu_bg_4line_more_up, R.drawable.knox_popup_menu_bg_4line_more_updown
    };

    /**
     * Instance-state keys; onSaveInstanceState writes at most one of them, and onCreate checks
     * them in the same order.
     */
    private final String IN_UNINSTALL_MODE = "FolderContainer_in_uninstall_mode";
    private final String IN_ADD_TO_PERSONAL_MODE = "FolderContainer_in_add_to_personal_mode";
    private final String IN_ADDAPP_MODE = "FolderContainer_in_addApp_mode";

    IDevicePolicyManager mDevicePolicyManager = null;
    private boolean isOrientationSupported = false;
    private boolean isKnoxVersionPostV24AndNewModel = false;
    private boolean isKnoxVersionPostV25 = false;
    private String preBuildNumber = null;
    private String newBuildNumber = null;
    /**
     * 0 after setSpinnerItems resets the count, 1 after select-all, 2 after deselect-all; the
     * itemSelector popup shows both entries with a divider for a partial selection only while it
     * is 0.
     */
    private int allAppsSelected = 0;
    /**
     * Both flags are computed by checkAppFlag on every load and read by setMoreLayoutBtnEnabling
     * to enable Remove and Add to personal.
     */
    private boolean existRemoveableApp = false;
    private boolean existAddibleApp = false;
    /**
     * True from onCreate until the end of the first usable onResume; while true, a grown list does
     * not move the grid's selection. onKeyDown sets it again before calling onResume by hand.
     */
    private boolean isOnCreate = false;
    private boolean LWCFolderReceiverRegistered = false;
    /**
     * Maps a grid slot to the list index of the icon currently drawn there during a drag.
     * loadAppList, ItemLongClick and DRAG_ENDED reset it to identity, so slot i maps to i.
     */
    HashMap<Integer, Integer> dragOffset = new HashMap<Integer, Integer>();
    public boolean usingWhiteTheme = true;
    /**
     * Selection kept across pauses and recreation: onPause copies it from the adapter in a
     * selection mode, onSaveInstanceState stores it, and onResume applies it to the new adapter.
     */
    private List<KnoxAppInfo> mListSelectedAppInfo;

    /**
     * Set by a long press on the more button; showContentDescription shows its toast only while
     * this is set and then clears it.
     */
    protected boolean mEntered = false;
    Toast mToast;

    /**
     * Non-null while the input method services are bound; onResume binds only when it is null, and
     * onPause unbinds and clears it, so each resume and pause pair binds once.
     */
    ServiceConnection inputmethodConn = null;

    /**
     * Binds views, reads layout dimensions and launch extras, resolves the container user and its
     * theme, then installs listeners; the app list itself is loaded by onResume or on demand by
     * the select-all checkbox. When PersonaManager returns no persona list the activity finishes
     * at once and the rest is skipped.
     */
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        Log.i(TAG, "Time:" + System.currentTimeMillis());
        isOnCreate = true;
        isOrientationSupported = Utils.isLauncherOrientationSupported();
        isKnoxVersionPostV24AndNewModel = Utils.isKnoxVersionPostV24AndNewModel();
        isKnoxVersionPostV25 = Utils.isKnoxVersionPostV25();
        // Restores a mode after recreation. The selection modes also restore the saved selection,
        // and add-app mode sets mUnlockReq so onResume runs the add flow again once the container
        // is active.
        if (bundle != null) {
            if (bundle.containsKey(IN_UNINSTALL_MODE)) {
                mIsUninstall = bundle.getBoolean(IN_UNINSTALL_MODE);
                if (mIsUninstall) {
                    restoreListSelectedAppInfo(bundle);
                }
            } else if (bundle.containsKey(IN_ADD_TO_PERSONAL_MODE)) {
                mIsAddToPersonal = bundle.getBoolean(IN_ADD_TO_PERSONAL_MODE);
                if (mIsAddToPersonal) {
                    restoreListSelectedAppInfo(bundle);
                }
            } else if (bundle.containsKey(IN_ADDAPP_MODE)) {
                mAddApp = bundle.getBoolean(IN_ADDAPP_MODE);
                mUnlockReq = true;
            }
        }

        // Portrait is forced whenever the launcher does not support orientation changes, whichever
        // value the model flag has.
        if (isKnoxVersionPostV24AndNewModel && !isOrientationSupported)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (!isOrientationSupported)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_folder_container);
        // The folder opens with fade_in_from_center; the closing animation is started from onPause
        // when the activity is finishing.
        overridePendingTransition(R.anim.fade_in_from_center, 0);

        mKnoxFolderActivity = this;
        mContext = this.mKnoxFolderActivity.getBaseContext();

        mWindow = getWindow();
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        mDbHelper = KnoxSetupWizardDbHelper.getInstance(mContext);
        mShortcutUtil = KnoxShortcutUtil.getInstance(mContext);
        mSCModel = ShortCutModel.getInstance(mContext);
        mEkm = EnterpriseKnoxManager.getInstance();
        // Two policy handles: the binder interface answers getAllowBrowser for a given user in
        // getAppInfoFromPackageManager, and the framework DevicePolicyManager answers
        // packageHasActiveAdmins in checkAppFlag.
        mDevicePolicyManager = IDevicePolicyManager.Stub.asInterface(ServiceManager
                .getService(Context.DEVICE_POLICY_SERVICE));
        mDPM = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mBtnLock = (ImageView) findViewById(R.id.knox_app_list_btn_lock);
        mTitle = (TextView) findViewById(R.id.knox_app_list_menu_title_text);
        mTitle1 = (ImageView) findViewById(R.id.knox_app_list_menu_title_text1); // knox logo path1
        mTitle2 = (ImageView) findViewById(R.id.knox_app_list_menu_title_text2); // knox logo path2
        mTitleTop = (ImageView) findViewById(R.id.title_top_line);
        mTitleBottom = (LinearLayout) findViewById(R.id.title_bottom_line);
        mTitleTop2 = findViewById(R.id.title_top_line2); //Supporting action bar
        mTitleBottom2 = (LinearLayout) findViewById(R.id.title_bottom_line2);
        mKnoxFolderBg = (ViewGroup) findViewById(R.id.knox_app_list_folder_bg);
        mCompanyIcon = (ImageView) findViewById(R.id.knox_app_list_folder_company_icon);

        mHidden = (RelativeLayout) findViewById(R.id.knox_more_hidden_bg);
        // The hover-absorbing layer is shown only while the more menu is open (see
        // showMoreLayout).
        if (mHidden != null) {
            mHidden.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    return true;  // Just to stop hover event being onto LWC's contents when in TB mode
                }
            });
        }

        mBtnMore = findViewById(isKnoxVersionPostV24AndNewModel
                ? R.id.knox_app_list_btn_more2
                : R.id.knox_app_list_btn_more);

        // An ImageView more button gets a long-press tooltip from its content description; any
        // other kind loses long-click and hover handling. On newer models the code below casts it
        // to Button.
        if (mBtnMore instanceof ImageView) {
            mBtnMore.setLongClickable(true);
            mBtnMore.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Any previous tooltip is cancelled first, and mEntered must be set before
                    // showContentDescription, which shows the toast only when the flag is set.
                    cancelToast();
                    mEntered = true;
                    showContentDescription(v);
                    return true;
                }
            });
        } else {
            mBtnMore.setLongClickable(false);
            mBtnMore.setOnHoverListener(null);
        }
        final View parent = findViewById(R.id.knox_app_list_layout_action_bar_buttons);
        if (parent != null) {
            // Posted so it runs after layout, when getHitRect returns real bounds. The more
            // button's touch area grows by 30 px above and below, 45 px left and 65 px right; a
            // 48x48 hit rect at (100,10) becomes left 55, top -20, right 213, bottom 88.
            parent.post(new Runnable() {
                public void run() {
                    Rect delegateArea_more = new Rect();
                    final View delegate_more = mBtnMore;
                    delegate_more.getHitRect(delegateArea_more);
                    delegateArea_more.top -= 30;
                    delegateArea_more.bottom += 30;
                    delegateArea_more.left -= 45;
                    delegateArea_more.right += 65;
                    TouchDelegate expandedArea_more = new TouchDelegate(delegateArea_more, delegate_more);
                    // The delegate goes on the button's direct parent, which must be a View for
                    // the touch delegate to receive events.
                    if (View.class.isInstance(delegate_more.getParent())) {
                        ((View) delegate_more.getParent()).setTouchDelegate(expandedArea_more);
                    }
                }
            });
        }

        // On newer models the more area's top margin is cut to a third, so a 30 px margin becomes
        // 10 px; integer division drops any remainder.
        if (isKnoxVersionPostV24AndNewModel) {
            RelativeLayout layout_more = (RelativeLayout) findViewById(R.id.knox_app_list_relative_more);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout_more.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin / 3, params.rightMargin, params.bottomMargin);
            layout_more.setLayoutParams(params);
        }

        mLayoutMore = (LinearLayout) findViewById(R.id.knox_app_list_content_more);
        isMoreLayout = false;
        mBtnLockUnlock = (TextView) findViewById(R.id.knox_more_btn_lock);
        mSeparator = (ImageView)findViewById(R.id.separator);
        mBtnAdd = (TextView) findViewById(R.id.knox_app_list_btn_add);
        mBtnRemove = (TextView) findViewById(R.id.knox_app_list_btn_remove);
        mBtnSetting = (TextView) findViewById(R.id.knox_app_list_btn_setting);
        if (isKnoxVersionPostV25) {
            mBtnAddToPersonal = (TextView) findViewById(R.id.knox_app_list_btn_add_to_personal);
        }
        mBtnDone = (Button) findViewById(R.id.knox_app_list_btn_done);
        defaultbg = getDrawable(R.drawable.tw_spinner_ab_default_holo_dark_am);
        pressedBg = getDrawable(R.drawable.tw_spinner_ab_focused_holo_dark_am);
        mAddGrid = (GridView) findViewById(R.id.add_icon_gardening);

        // Two selection UIs exist: older phones use itemSelector with a drop-down popup for select
        // and deselect all, while newer models and tablets use a checkbox row with the mSelected
        // count. onCreate assigns only one of these sets, so later code null-checks the fields it
        // touches.
        if (!isKnoxVersionPostV24AndNewModel && !Utils.isTablet()) {
            itemSelector = (TextView) findViewById(R.id.item_selection);
            itemSelector.setBackground(defaultbg);
            mPopUp = getPopupDisplay();
        } else {
            mCheckboxLayout = (RelativeLayout) findViewById(R.id.remove_checkbox_layout);
            mSelected = (TextView) findViewById(R.id.selected_item);
            mBtnCheckText = (TextView) findViewById(R.id.remove_checkbox_text);
            mBtnCheck = (CheckBox) findViewById(R.id.remove_checkbox);
            mBtnCheck.setChecked(false);
        }
        // Sets the count text to zero and allAppsSelected to 0 on whichever selection UI was bound
        // above.
        setSpinnerItems(0);
        // On tablets tapping the count text toggles every item through onMenuClick's selected_item
        // branch.
        if (Utils.isTablet()) {
            if (mSelected.isClickable()) {
                mSelected.setOnClickListener(onMenuClick);
            }
        }
        mGrayArea = (RelativeLayout) findViewById(R.id.knox_app_list_parent);
        mGrayAreaBg = (RelativeLayout) findViewById(R.id.knox_app_list_parent_bg);
        mFolderArea = (RelativeLayout) findViewById(R.id.knox_app_list_foler_parent);
        mGridMain = (GridView) findViewById(R.id.knox_app_list);
        // A touch anywhere on the folder or the grid closes the more menu; returning false lets
        // the touch continue to the views below.
        mFolderArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showMoreLayout(false);
                return false;
            }
        });
        mGridMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showMoreLayout(false);
                return false;
            }
        });

        mDragDropBG = (ImageView) findViewById(R.id.knox_app_list_folder_drag_bg);
        Resources res = getResources();
        matrixLayoutInfos = res.getIntArray(R.array.folder_item_info);
        maxGridXCount = matrixLayoutInfos[0];
        // With a hardware keyboard exposed one row fewer is allowed and the alternate drag-scroll
        // edges at indexes 8 and 9 are used.
        if (res.getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            maxGridYCount = matrixLayoutInfos[1] - 1;
            topPosition = matrixLayoutInfos[8];
            bottomPosition = matrixLayoutInfos[9];
        } else {
            maxGridYCount = matrixLayoutInfos[1];
            topPosition = matrixLayoutInfos[2];
            bottomPosition = matrixLayoutInfos[3];
        }
        mGridMain.setNumColumns(maxGridXCount);

        // One TypedValue is reused for four float dimens; getFloat reads each resource as a float,
        // and folderOffsetX and folderOffsetY are fractions of an icon's own size.
        TypedValue typedValue = new TypedValue();
        res.getValue(R.dimen.folder_offset_x, typedValue, true);
        folderOffsetX = typedValue.getFloat();

        res.getValue(R.dimen.folder_offset_y, typedValue, true);
        folderOffsetY = typedValue.getFloat();

        res.getValue(R.dimen.gridMain_scale, typedValue, true);
        gridMainScale = typedValue.getFloat();

        res.getValue(R.dimen.icon_scale, typedValue, true);
        iconScale = typedValue.getFloat();

        mEmptyListText = (TextView) findViewById(R.id.knox_app_list_empty_text);

        // Launch extras carry personaId, folderMode and userId, and folderMode lwc marks the
        // folder type. A missing folderMode makes compareTo throw, which the empty catch swallows,
        // keeping the ids already read.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                try {
                    mCurrentPersonaId = extras.getInt("personaId");
                    mCurrentModeString = extras.getString("folderMode");
                    mCurrentUserId = extras.getInt("userId");
                    mCurrentUserHandle = new UserHandle(mCurrentUserId);

                    if (0 == "lwc".compareTo(mCurrentModeString)) {
                        isFolderType = true;
                    }
                } catch (Exception e) {
                }
            }
        }

        // A missing or zero userId extra becomes 100 before any service lookup uses it.
        if (mCurrentUserId == 0) {
            mCurrentUserId = 100;
        }
        iPackageManager = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        mPM = (PersonaManager) mContext.getSystemService("persona");
        List<PersonaInfo> pList = mPM.getPersonas();

        if (pList == null) {
            finish();
            return;
        }
        // Once per process: when the stored build number is missing or differs from the current
        // one, every persona gets APP_INFO_FROM_PKG set to true, so its next loadAppList rebuilds
        // from the package manager instead of the database.
        if (initFlag == 0) {
            preBuildNumber = Utils.getBuildNumber(mContext);
            Utils.setBuildNumber(mContext);
            newBuildNumber = Utils.getBuildNumber(mContext);
            Log.i(TAG, "Build number pre / new: " + preBuildNumber + " / " + newBuildNumber);
            if (preBuildNumber == null || !preBuildNumber.equals(newBuildNumber)) {
                if (pList != null) {
                    int[] ids = mPM.getPersonaIds();
                    if (ids != null && ids.length > 0) {
                        for(int idIndex = 0; idIndex < ids.length; idIndex++) {
                            String personaId = Integer.toString(ids[idIndex]);
                            Utils.savePreference(mContext, "APP_INFO_FROM_PKG", personaId, true);
                            KnoxLog.i(TAG, "Check build number and set APP_INFO_FROM_PKG " + personaId);
                        }
                    }
                }
            }
            initFlag = 1;
        }

        // Maps the current user to theme index 1 or 2 by its user name and stops at the first
        // match; a user with any other name keeps the personaId extra.
        for (int personaIndex = 0, size = pList.size(); personaIndex < size; personaIndex++) {
            PersonaInfo pInfo = pList.get(personaIndex);

            UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
            UserInfo ui = um.getUserInfo(pInfo.id);
            if (ui != null && ui.name.compareTo("KNOX") == 0 && pInfo.id == mCurrentUserId) {
                mCurrentPersonaId = 1;
                break;
            }
            if (ui != null && ui.name.compareTo("KNOX II") == 0 && pInfo.id == mCurrentUserId) {
                mCurrentPersonaId = 2;
                break;
            }
        }
        // The configuration type may carry a custom header title and icon;
        // getKnoxNameChangedAsUser returns a user-chosen name or null, and both feed
        // setFolderTitle.
        typeObj = KnoxContainerManager.getConfigurationType(mCurrentUserId);
        myKNOXName = mPM.getKnoxNameChangedAsUser(mCurrentUserId);

        if (typeObj instanceof LightweightConfigurationType) {
            LightweightConfigurationType type = (LightweightConfigurationType)typeObj;
            customTitle = type.getFolderHeaderTitle();
        }

        // Newer models take their theme color, background drawable and tints from
        // mCurrentPersonaId (1 versus any other value). The background alpha is 255 times
        // folder_bg_image_opacity, truncated, so 0.9 gives 229; tablets pick a landscape
        // background by the current orientation.
        if (isKnoxVersionPostV24AndNewModel) {
            TypedValue typedVal = new TypedValue();
            res = getResources();
            res.getValue(R.dimen.folder_bg_image_opacity, typedVal, true);
            float folderBgImageOpacity = typedVal.getFloat();
            float opacity = 255 * folderBgImageOpacity;
            boolean isTablet = Utils.isTablet();
            boolean isLandscape = mContext.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;
            mTitleBottom.setVisibility(View.GONE);

            if (mCurrentPersonaId == 1) {
                themeColor = this.getColor(R.color.title_knox1);

                Drawable d;
                if (isTablet) {
                    d = this.getDrawable(isLandscape ? R.drawable.knox_folder_bg_1_land : R.drawable.knox_folder_bg_1);
                } else {
                    d = this.getDrawable(R.drawable.knox_folder_bg_1);
                }
                d.setAlpha((int)opacity);
                mKnoxFolderBg.setBackground(d);
                mKnoxFolderBg.setPadding(0, 0, 0, 0);
                mBtnCheck.setButtonTintList(this.getColorStateList(R.color.tw_btn_check_knox1));

                mBtnCheck.setBackground(
                        this.getDrawable(R.drawable.ripple_lwc_button_knox_1));
                mTitleTop.setBackgroundTintList(this.getColorStateList(R.color.title_knox1));
                mTitleTop.setColorFilter(themeColor);
            } else {
                themeColor = this.getColor(R.color.title_knox2);

                Drawable d;
                if (isTablet) {
                    d = this.getDrawable(isLandscape ? R.drawable.knox_folder_bg_2_land : R.drawable.knox_folder_bg_2);
                } else {
                    d = this.getDrawable(R.drawable.knox_folder_bg_2);
                }
                d.setAlpha((int)opacity);
                mKnoxFolderBg.setBackground(d);
                mKnoxFolderBg.setPadding(0, 0, 0, 0);
                mBtnCheck.setButtonTintList(this.getColorStateList(R.color.tw_btn_check_knox2));

                mBtnCheck.setBackground(
                        this.getDrawable(R.drawable.ripple_lwc_button_knox_2));
                mTitleTop.setBackgroundTintList(this.getColorStateList(R.color.title_knox2));
                mTitleTop.setColorFilter(themeColor);
            }
            // Folder LOGO
            if (customTitle != null && (customTitle.length() > 0)) {
                // A custom title is drawn as text in the theme color, while without one the text
                // title is hidden and the logo image views are tinted, with a changed name
                // swapping in a different logo.
                mTitle.setTextColor(themeColor);
            } else {
                if (myKNOXName != null) {
                    Drawable myKnoxLogo = this.getDrawable(R.drawable.myknox_img_logo);
                    mTitle1.setImageDrawable(myKnoxLogo);
                    mTitle.setVisibility(View.GONE);
                    mTitle1.setColorFilter(themeColor);
                    mTitle2.setColorFilter(themeColor);
                } else {
                    mTitle.setVisibility(View.GONE);
                    mTitle1.setColorFilter(themeColor);
                    mTitle2.setColorFilter(themeColor);
                }
            }

            if (mTitleTop2 != null) {
                mTitleTop2.setBackgroundColor(themeColor);
            }
            // On these models the more button is expected to be a Button, which the cast below
            // requires.
            mBtnLock.setColorFilter(themeColor);
            ((Button)mBtnMore).setTextColor(themeColor);
            mBtnDone.setTextColor(themeColor);
            mBtnCheckText.setTextColor(themeColor);
            mSelected.setTextColor(themeColor);
            mEmptyListText.setTextColor(themeColor);
        }

        // Before showing the popup, the entries are chosen from the adapter counts: with all items
        // selected only Deselect all shows, with none only Select all, and a partial selection
        // shows both with a divider only while allAppsSelected is 0, otherwise the previous
        // visibility stays. Tapping again while the popup is open dismisses it.
        if (itemSelector != null) {
            itemSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemSelector.setBackground(pressedBg);

                    if ((mKnoxAppAdapter != null) &&
                            (mKnoxAppAdapter.getCount() == mKnoxAppAdapter.getSelectedItemCount())) {
                        mSelectAll.setVisibility(View.GONE);
                        mDeselectAll.setVisibility(View.VISIBLE);
                        mPopupDivider.setVisibility(View.GONE);
                    } else if ((mKnoxAppAdapter != null) &&
                            (mKnoxAppAdapter.getSelectedItemCount() == 0)) {
                        mSelectAll.setVisibility(View.VISIBLE);
                        mDeselectAll.setVisibility(View.GONE);
                        mPopupDivider.setVisibility(View.GONE);
                    } else if (allAppsSelected == 0) {
                        mSelectAll.setVisibility(View.VISIBLE);
                        mDeselectAll.setVisibility(View.VISIBLE);
                        mPopupDivider.setVisibility(View.VISIBLE);
                    }
                    if (!mPopUp.isShowing()) {
                        // The popup drops below the selector, shifted horizontally by the
                        // popup_x_offset integer resource.
                        int popupXOffset = getResources().getInteger(R.integer.popup_x_offset);
                        mPopUp.showAsDropDown(itemSelector, popupXOffset, 0);
                    } else {
                        mPopUp.dismiss();
                    }
                }
            });
        }

        if (mBtnCheck != null) {
            mBtnCheck.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            // When no adapter exists yet, for example after onResume found an empty list, one is
            // built here from a fresh load so the selection can be applied.
            mBtnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mKnoxAppAdapter == null) {
                        loadAppList();
                        mKnoxAppAdapter = new KnoxFolderAppInfoAdapter(mKnoxFolderActivity, listAppInfo);
                        mKnoxAppAdapter.setUninstallMode(mIsUninstall || mIsAddToPersonal);
                        mGridMain.setAdapter(mKnoxAppAdapter);
                        mGridMain.setOnItemClickListener(mKnoxAppAdapter);
                    }

                    // Checked selects every item and shows the full count as the selected number.
                    if (isChecked) {
                        mKnoxAppAdapter.setAppSelectionStatus(1);
                        setTextBtnCheck(mKnoxAppAdapter.getCount());
                        allAppsSelected = 1;
                        enableDoneBtn(true);
                    } else {
                        // An uncheck that did not come from a press or focus keeps the current
                        // selection and only refreshes the count and Done, so 3 of 5 selected
                        // still shows 3 with Done enabled. A user tap clears everything and sets
                        // allAppsSelected to 2.
                        if (!buttonView.isPressed() && !buttonView.isFocused()) {
                            if (mKnoxAppAdapter.getSelectedItemCount() == 0) {
                                mKnoxAppAdapter.setAppSelectionStatus(0);
                                setTextBtnCheck(0);
                                enableDoneBtn(false);
                            } else {
                                setTextBtnCheck(mKnoxAppAdapter.getSelectedItemCount());
                                enableDoneBtn(true);
                            }
                        } else {
                            mKnoxAppAdapter.setAppSelectionStatus(0);
                            setTextBtnCheck(0);
                            allAppsSelected = 2;
                            enableDoneBtn(false);
                        }
                    }
                    mKnoxAppAdapter.notifyDataSetChanged();
                }
            });
            mBtnCheck.setOnKeyListener(FocusHelper.CHECKBOX_ALL_KEY_LISTENER);
        }

        // Runs last because the listeners need the views bound above, and initAnimation builds the
        // fade-out that onPause starts.
        setCallBack();
        initAnimation();
        setStatusBarColorIfNeeded();
    }

    /**
     * The need_dark_statusbar system setting equal to 1 turns on the light-status-bar flag, and
     * any other value clears it; the other UI visibility bits are kept by OR and AND-NOT.
     */
    public void setStatusBarColorIfNeeded() {
        int need_dark_statusbar = Settings.System.getInt(getContentResolver(),
                "need_dark_statusbar", 0);
        View decor = getWindow().getDecorView();
        if (need_dark_statusbar == 1) {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Reads the selection only when the key exists; otherwise mListSelectedAppInfo keeps its
     * previous value, which is null on a fresh instance.
     */
    private void restoreListSelectedAppInfo(Bundle bundle) {
        if (bundle.containsKey("list_selected_app_info"))
            mListSelectedAppInfo = bundle.getParcelableArrayList("list_selected_app_info");
    }

    /**
     * The persona observer exists only between onStart and onStop, so state changes close the
     * folder only while it is started.
     */
    protected void onStart() {
        super.onStart();
        registerPersonaObserver(mCurrentUserId);
    }

    protected void onStop() {
        unregisterPersonaObserver(mCurrentUserId);
        super.onStop();
    }

    /**
     * Starts the help launcher inside the container user, skipped while kiosk mode is on; launch
     * failures are only logged.
     */
    private void displayHelpPopup(int personaId, boolean varience) {
        if (!mPM.isKioskModeEnabled(personaId)) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.sec.knox.containeragent2",
                    "com.sec.knox.containeragent2.ui.help.KnoxHelpLauncher"));

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getApplicationContext().startActivityAsUser(intent, new UserHandle(personaId));
            }
            catch (Exception expe){
                Log.d(TAG, "startActivityAsUser: " + expe);
            }
        }
    }

    /**
     * Builds the select and deselect popup and assigns mSelectAll, mDeselectAll and mPopupDivider,
     * which the itemSelector listener needs, so it must run before that listener can fire.
     * onCreate calls it only in the older-phone branch.
     */
    private PopupWindow getPopupDisplay() {
        LayoutInflater layoutInflater =
                (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_items, null);
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mSelectAll = (TextView) popupView.findViewById(R.id.select_all);
        mDeselectAll = (TextView) popupView.findViewById(R.id.deselect_all);
        mPopupDivider = (ImageView) popupView.findViewById(R.id.divider);
        mSelectAll.setOnClickListener(onMenuClick);
        mDeselectAll.setOnClickListener(onMenuClick);
        popupWindow.setContentView(popupView);
        return popupWindow;
    }

    /**
     * The popup entries restore the selector's normal background and dismiss the popup after
     * applying; the tablet count text toggles against the checkbox's current state.
     */
    private View.OnClickListener onMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((v.getId() == R.id.select_all) || (v.getId() == R.id.deselect_all)) {
                itemSelector.setBackground(defaultbg);
            }
            if (v.getId() == R.id.select_all) {
                changeSelectState(true, R.id.select_all);
                mPopUp.dismiss();
            } else if (v.getId() == R.id.deselect_all) {
                changeSelectState(false, R.id.deselect_all);
                mPopUp.dismiss();
            } else if (v.getId() == R.id.selected_item) {
                boolean select = !mBtnCheck.isChecked();
                changeSelectState(select, R.id.selected_item);
            }
        }
    };

    /**
     * Applies status 1 or 0 to every item. Only the tablet count-text path updates the checkbox,
     * whose own listener then also runs, while the popup paths update the itemSelector text; the
     * count shown is the adapter's selected count, such as 7 for 7 apps, or 0. Done is enabled
     * only when selecting.
     */
    private void changeSelectState(boolean isSelect, int viewId) {
        mKnoxAppAdapter.setAppSelectionStatus(isSelect ? 1 : 0);
        if (viewId == R.id.selected_item) {
            setTextBtnCheck(isSelect ? mKnoxAppAdapter.getSelectedItemCount() : 0);
            mBtnCheck.setChecked(isSelect);
        } else {
            setTextItemSelector(isSelect ? mKnoxAppAdapter.getSelectedItemCount() : 0);
        }
        allAppsSelected = isSelect ? 1 : 2;
        mKnoxAppAdapter.notifyDataSetChanged();
        enableDoneBtn(isSelect);
    }

    /**
     * Screen pinning is refused: whenever the window gains focus while lock task mode is active,
     * the lock task is stopped.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ActivityManager am = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (am.isInLockTaskMode()) {
                Log.d(TAG, "Pin window not supported for knox folder layout - disabling it");
                stopLockTask();
            }
        }
    }

    /**
     * Closes the folder unless the user is a lightweight container that is not admin-locked,
     * license-locked or being deleted. Otherwise it binds input methods, then either replays an
     * action queued while locked or reloads the list and adapter, registers the receiver, shows
     * lock or unlock controls and clears any drag state. super.onResume runs on both paths, as
     * Activity requires.
     */
    @Override
    public void onResume() {
        if ((mPM == null) || (mPM.getPersonaInfo(mCurrentUserId) == null) ||
            !mPM.getPersonaInfo(mCurrentUserId).isLightWeightContainer ||
            mPM.getStateManager(mCurrentUserId).inState(PersonaState.ADMIN_LOCKED) ||
            mPM.getStateManager(mCurrentUserId).inState(PersonaState.ADMIN_LICENSE_LOCKED) ||
            mPM.getStateManager(mCurrentUserId).inState(PersonaState.LICENSE_LOCKED) ||
            mPM.getStateManager(mCurrentUserId).inState(PersonaState.DELETING)) {

            // The container is not a usable lightweight container: close the folder
            finish();
            super.onResume();
        } else {
            // The tray info is rewritten only when Utils reports that the app tray icon changed
            // for this user.
            if (Utils.isChangedApptrayIcon(mContext, mCurrentUserId)) {
                Utils.modifyAppTrayInfo(mContext, mCurrentUserId);
            }
            // Bind the known input method services for the container user
            if (inputmethodConn == null) {
                inputmethodConn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        Log.d(TAG, "onServiceConnected");
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className) {
                        Log.d(TAG, "onServiceDisconnected");
                    }
                };

                ComponentName[] imePkgs = new ComponentName[]{
                        new ComponentName("com.sec.android.inputmethod",
                                "com.sec.android.inputmethod.SamsungKeypad"),
                        new ComponentName("com.samsung.inputmethod",
                                "com.samsung.inputmethod.SamsungIME"),
                        new ComponentName("com.sec.android.inputmethod.iwnnime.japan",
                                "com.sec.android.inputmethod.iwnnime.japan.standardcommon" +
                                        ".IWnnLanguageSwitcher")
                };

                // Only components that resolve in the package manager are kept, and a
                // NameNotFoundException skips that entry. The shared connection only logs connect
                // and disconnect events.
                List<ComponentName> foundImePkgs = new ArrayList<ComponentName>();
                PackageManager pm = mContext.getPackageManager();

                int i;
                for (i = 0; i < imePkgs.length; i++) {
                    ComponentName imePkg = imePkgs[i];

                    try {
                        pm.getServiceInfo(imePkg, PackageManager.GET_META_DATA);
                        foundImePkgs.add(imePkg);
                        Log.d(TAG, "foundImePkgs= " + imePkg);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }

                boolean isBound;
                Intent keypadIntent;
                ComponentName foundImePkg;
                for (i = 0; i < foundImePkgs.size(); i++) {
                    foundImePkg = foundImePkgs.get(i);
                    keypadIntent = new Intent("android.view.InputMethod");
                    keypadIntent.setComponent(foundImePkg);
                    try {
                        // Each bind runs as the container user and its result is logged; failures
                        // are swallowed, and onPause unbinds the same connection.
                        isBound = mContext.bindServiceAsUser(keypadIntent,
                                inputmethodConn, Context.BIND_AUTO_CREATE,
                                new UserHandle(mCurrentUserId));

                        KnoxLog.d(TAG, "IME Servie is bound" + i + isBound);
                    } catch (Exception e) {
                    }
                }
            }

            // Every resume starts with the more menu closed.
            showMoreLayout(false);

            // Replay path: an action chosen while locked launched the unlock activity and set
            // mUnlockReq. On return with the container active, the list and adapter are rebuilt
            // (selection mode unless adding), then the single queued action runs: add goes through
            // BackgroundTaskForAddApps, while remove and add-to-personal enter selection mode and
            // restore any saved selection.
            if (mUnlockReq && mPM.getStateManager(mCurrentUserId).inState(PersonaState.ACTIVE)) {
                if (mAddApp || mRemoveApp || mAddToPersonal) {
                    loadAppList();
                    mKnoxAppAdapter = new KnoxFolderAppInfoAdapter(mKnoxFolderActivity, listAppInfo);
                    mKnoxAppAdapter.setUninstallMode(!mAddApp);
                    mGridMain.setAdapter(mKnoxAppAdapter);
                    mGridMain.setOnItemClickListener(mKnoxAppAdapter);
                }
                if (mAddApp) {
                    BackgroundTaskForAddApps task = new BackgroundTaskForAddApps(this);
                    task.execute();
                    mAddApp = false;
                } else if (mRemoveApp) {
                    showRemoveLayout(true);

                    if (mListSelectedAppInfo != null) {
                        if (mListSelectedAppInfo.size() > 0) {
                            mKnoxAppAdapter.setUninstallSelectedItems(mListSelectedAppInfo);
                        }
                    }
                    mRemoveApp = false;
                } else if (mAddToPersonal) {
                    showRemoveLayout(true);

                    if (mListSelectedAppInfo != null) {
                        if (mListSelectedAppInfo.size() > 0) {
                            mKnoxAppAdapter.setUninstallSelectedItems(mListSelectedAppInfo);
                        }
                    }
                    mAddToPersonal = false;
                }
                mUnlockReq = false;
                showUnlockStatus();
            } else {
                // Normal path: any unlock request is dropped. A container that is not active
                // cannot stay in a selection mode, so those flags are cleared before the reload.
                mUnlockReq = false;
                mCallMoveToDeskBack = false;

                if (!mPM.getStateManager(mCurrentUserId).inState(PersonaState.ACTIVE)) {
                    if (mIsUninstall) {
                        mIsUninstall = false;
                    } else if (mIsAddToPersonal) {
                        mIsAddToPersonal = false;
                    }
                }
                // The previous size lets the code below detect that apps were added since the last
                // resume.
                int prevCount = listAppInfo.size();
                loadAppList();
                // An empty list hides the grid, shows the empty text and sizes the folder to the
                // one-line height at matrixLayoutInfos[4].
                if (listAppInfo.size() == 0) {
                    mEmptyListText.setVisibility(View.VISIBLE);
                    mGridMain.setVisibility(View.GONE);
                    ViewGroup.LayoutParams lparam = mFolderArea.getLayoutParams();
                    lparam.height = mShortcutUtil.getPixelbyDp(matrixLayoutInfos[4]);
                    mFolderArea.setLayoutParams(lparam);
                } else {
                    mKnoxAppAdapter = new KnoxFolderAppInfoAdapter(this, listAppInfo);
                    mKnoxAppAdapter.setUninstallMode(mIsUninstall || mIsAddToPersonal);
                    mGridMain.setAdapter(mKnoxAppAdapter);
                    mGridMain.setOnItemClickListener(mKnoxAppAdapter);
                    // Restores a saved selection: a non-zero return from setUninstallSelectedItems
                    // enables Done and updates both count views, while zero hides Done.
                    if (mIsUninstall || mIsAddToPersonal) {
                        if (mKnoxAppAdapter.setUninstallSelectedItems(mListSelectedAppInfo) != 0) {
                            enableDoneBtn(true);
                            setTextBtnCheck(mKnoxAppAdapter.getSelectedItemCount());
                            setTextItemSelector(mListSelectedAppInfo.size());
                        } else {
                            enableDoneBtn(false);
                        }
                        mKnoxAppAdapter.notifyDataSetChanged();
                    }
                    mEmptyListText.setVisibility(View.GONE);
                    mGridMain.setVisibility(View.VISIBLE);

                    // When the list grew on a later resume, the grid selection moves: lines are
                    // ceil(size / columns), capped at maxGridYCount and at least 1, and the
                    // selection is matrixLayoutInfos[lines + 3] minus matrixLayoutInfos[4]. With 9
                    // apps in 4 columns that is 3 lines, so index 6 minus index 4.
                    if (listAppInfo.size() > prevCount) {
                        if (!isOnCreate) {
                            int numberOfLines = (int) Math.ceil((double) listAppInfo.size() / (double) maxGridXCount);
                            if (numberOfLines > maxGridYCount) {
                                numberOfLines = maxGridYCount;
                            }
                            if (numberOfLines == 0) {
                                numberOfLines = 1;
                            }
                            mGridMain.setSelection(matrixLayoutInfos[numberOfLines - 1 + 4] - matrixLayoutInfos[4]);
                            mGridMain.invalidate();
                        }
                    }
                }
                // The selection header is shown exactly when a selection mode is still on.
                showRemoveLayout(mIsUninstall || mIsAddToPersonal);
            }

            // Register LWC Folder listeners
            IntentFilter filter = new IntentFilter("com.sec.knox.container.action.containerremovalstarted");
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            filter.addAction("com.sec.knox.action.REFRESH_VIEW");
            // The receiver is registered on the first resume, and the flag records that onDestroy
            // must unregister it.
            if (!LWCFolderReceiverRegistered) {
                registerReceiver(LWCFolderReceiver, filter);
            }
            LWCFolderReceiverRegistered = true;

            // The add-icon grid gets one column fewer than the main grid and stays hidden until
            // ItemLongClick shows it on older models.
            addIconAdapter = new AddIconAdapter(mContext);
            addIconAdapter.setIconCount(listAppInfo.size(), maxGridXCount);
            if (mAddGrid != null) {
                mAddGrid.setNumColumns(maxGridXCount - 1);
                mAddGrid.setAdapter(addIconAdapter);
                mAddGrid.setVisibility(View.GONE);
            }

            // Only the ACTIVE state shows the unlocked controls; LOCKED and every other state show
            // the lock icon.
            if (mPM.getStateManager(mCurrentUserId).inState(PersonaState.LOCKED)) {
                showLockStatus();
            } else if (mPM.getStateManager(mCurrentUserId).inState(PersonaState.ACTIVE)) {
                showUnlockStatus();
            } else {
                showLockStatus();
            }
            // Drag state is cleared on each resume: grid scale back to 1, drag background hidden
            // and the drag listener removed, since ItemLongClick installs a fresh one for each
            // drag.
            isDragMode = false;
            setOriginalGridView();
            mDragDropBG.setVisibility(View.GONE);
            mGridMain.setOnDragListener(null);

            // With the show-button-background option on, the Button form of the more button and
            // the Done button get a visible background.
            if (Utils.isEnabledShowBtnBg(mContext)) {
                if (mBtnMore instanceof Button) {
                    mBtnMore.setBackground(this.getDrawable(R.drawable.tw_btn_background_material_light));
                }
                mBtnDone.setBackground(this.getDrawable(R.drawable.tw_btn_background_material_light));
            }

            // The help screen opens inside the container until its shownFolderHelp flag is set;
            // missing persona info closes the folder instead.
            PersonaInfo pInfo = mPM.getPersonaInfo(mCurrentUserId);
            if (pInfo == null) {
                finish();
            }
            else if (!pInfo.shownFolderHelp) {
                displayHelpPopup(mCurrentUserId, true);
            }

            super.onResume();

            Log.i(TAG, "Time:" + System.currentTimeMillis());
            // Cleared so that later resumes may move the grid when the list grows.
            isOnCreate = false;
        }
    }

    /**
     * Unlocked controls: the lock icon is hidden, and the manual lock entry is shown and focusable
     * only when Utils reports the keyguard enabled by MDM for this user, with Add's focus-up
     * pointing at it, or at Add itself when hidden. An exception from that check is logged and
     * leaves the entry as it was.
     */
    public void showUnlockStatus() {

        if (mBtnLock != null) {
            mBtnLock.setVisibility(View.GONE);
        }

        if (mBtnLockUnlock != null) {
            try {
                KnoxLog.d(TAG, "mCurrentUserId= " + mCurrentUserId);
                if (Utils.isKeyGuardEnabledFromMDM(mContext, mCurrentUserId)) {
                    mBtnLockUnlock.setVisibility(View.VISIBLE);
                    mBtnLockUnlock.setFocusable(true);
                    mBtnAdd.setNextFocusUpId(mBtnLockUnlock.getId());
                } else {
                    mBtnLockUnlock.setVisibility(View.GONE);
                    mBtnLockUnlock.setFocusable(false);
                    mBtnAdd.setNextFocusUpId(mBtnAdd.getId());
                }
            } catch (Exception e) {
                Log.d(TAG, "isKeyGuardEnabledFromMDM: " + e);
            }
        }
        if (mSeparator != null) {
            mSeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Locked controls: the lock icon shows, the manual lock entry is hidden and unfocusable, the
     * separator is hidden and any open selection popup is closed.
     */
    public void showLockStatus() {

        if (mBtnLock != null) {
            mBtnLock.setVisibility(View.VISIBLE);
        }

        if (mBtnLockUnlock != null) {
            mBtnLockUnlock.setVisibility(View.GONE);
            mBtnLockUnlock.setFocusable(false);
            mBtnAdd.setNextFocusUpId(mBtnAdd.getId());
        }

        if (mSeparator != null) {
            mSeparator.setVisibility(View.GONE);
        }

        if (mPopUp != null) {
            mPopUp.dismiss();
        }
    }

    /**
     * Newer models show the bare number and older ones the knox_shortcut_selected format; the
     * padding spaces are part of the text, so 3 on a newer model becomes " 3   ".
     */
    private void setTextItemSelector(int num) {
        if (itemSelector != null) {
            if (isKnoxVersionPostV24AndNewModel) {
                itemSelector.setText(" " + num + "   ");
            } else {
                itemSelector.setText(" " +
                        String.format(getString(R.string.knox_shortcut_selected), num) + "   ");
            }
        }
    }

    /**
     * Zero shows the selected_item string with no count; other values use the formatted count when
     * orientation is supported, or else just the number, such as "3".
     */
    public void setTextBtnCheck(int num) {
        if (mSelected != null) {
            if (num == 0) {
                mSelected.setText(String.format(getResources().getString(R.string.selected_item)));
            } else if (isOrientationSupported) {
                mSelected.setText(" " + String.format(getString(R.string.knox_shortcut_selected), num) + "   ");
            } else {
                mSelected.setText("" + num);
            }
        }
    }

    /**
     * Resets the shown count to num and allAppsSelected to 0 on whichever selection UI exists; the
     * popup UI also closes its popup and restores the normal selector background.
     */
    public void setSpinnerItems(int num) {
        if (itemSelector != null) {
            setTextItemSelector(num);
            if (mPopUp.isShowing()) {
                mPopUp.dismiss();
            }
            itemSelector.setBackground(defaultbg);
        } else {
            setTextBtnCheck(num);
        }
        allAppsSelected = 0;
    }

    /**
     * Chooses the header between custom title text, a changed name, a default name or the logo
     * images, and sets the company icon from the configured header icon path. mCurrentPersonaId,
     * not the argument, picks the first or second default name and badge.
     */
    public void setFolderTitle(int personaIdNum) {
        String folderIconPath = null;

        if (typeObj instanceof LightweightConfigurationType) {
            LightweightConfigurationType type = (LightweightConfigurationType) typeObj;
            folderIconPath = type.getFolderHeaderIcon();
        }

        int badgeId = R.drawable.knox_popup_badge;
        // Folder logo
        if (mCurrentPersonaId == 1) {
            badgeId = R.drawable.knox_popup_badge;
        } else {
            badgeId = R.drawable.knox_popup_badge2;
        }

        if (customTitle != null && (customTitle.length() > 0)) {
            mTitle.setText(customTitle);
            mTitle.setVisibility(View.VISIBLE);
        } else {
            if (mCurrentPersonaId == 1) {
                if (isKnoxVersionPostV24AndNewModel) {
                    if ((mIsUninstall == false) || (mIsAddToPersonal == false)) {
                        mTitle1.setVisibility(View.VISIBLE);
                    }
                    mTitle2.setVisibility(View.GONE);
                } else {
                    if (myKNOXName != null) {
                        mTitle.setVisibility(View.VISIBLE);
                        mTitle.setText(myKNOXName);
                    } else {
                        mTitle.setVisibility(View.VISIBLE);
                        mTitle.setText(mContext.getResources()
                                .getString(R.string.knox_first_default_shortcut_name));
                    }
                }
            } else {
                if (isKnoxVersionPostV24AndNewModel) {
                    if ((mIsUninstall == false) || (mIsAddToPersonal == false)) {
                        if (myKNOXName != null) {
                            mTitle1.setVisibility(View.VISIBLE);
                            mTitle2.setVisibility(View.GONE);
                        } else {
                            mTitle1.setVisibility(View.VISIBLE);
                            mTitle2.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (myKNOXName != null) {
                        mTitle.setVisibility(View.VISIBLE);
                        mTitle.setText(myKNOXName);
                    } else {
                        mTitle.setVisibility(View.VISIBLE);
                        mTitle.setText(mContext.getResources()
                                .getString(R.string.knox_second_default_shortcut_name));
                    }
                }
            }
        }

        // The configured icon is used when its path is non-empty; an empty path, an undecodable
        // file or an exception falls back to the persona badge.
        if (folderIconPath != null &&
                (folderIconPath.length() > 0)) {
            try {
                // createFromPath returns null when the file cannot be read or decoded, and that
                // null is replaced by the badge just below.
                Drawable d = Drawable.createFromPath(folderIconPath);
                mCompanyIcon.setImageDrawable(d);
                if (d == null) {
                    mCompanyIcon.setImageResource(badgeId);
                }
            } catch (Exception e) {
                mCompanyIcon.setImageResource(badgeId);
            }
        } else {
            mCompanyIcon.setImageResource(badgeId);
        }
    }

    /**
     * Enables the menu entries from the flags checkAppFlag computed on the last load and from the
     * policy read in setCallBack; it runs each time the menu is opened by button or Menu key.
     */
    private void setMoreLayoutBtnEnabling() {
        if (!existRemoveableApp) {
            mBtnRemove.setEnabled(false);
        } else {
            mBtnRemove.setEnabled(true);
        }

        if (mBtnAddToPersonal != null) {
            if (!existAddibleApp) {
                mBtnAddToPersonal.setEnabled(false);
            } else {
                mBtnAddToPersonal.setEnabled(true);
            }
        }

        if (!isMoveAppsToContainerAllowed) {
            mBtnAdd.setEnabled(false);
        } else {
            mBtnAdd.setEnabled(true);
        }
    }

    /**
     * Opening hides the more button, takes the grid out of accessibility and focus, shows the menu
     * and the hover blocker, and focuses the lock entry when it is visible, or else Add. Closing
     * restores the grid and hides every menu entry.
     */
    public void showMoreLayout(boolean bShow) {
        isMoreLayout = bShow;
        if (bShow) {
            mBtnMore.setVisibility(View.GONE);
            // Adding for accessibility
            mGridMain.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            mGridMain.setFocusable(false);
            if (mHidden != null) {
                mHidden.setVisibility(View.VISIBLE);
            }
            mLayoutMore.setVisibility(View.VISIBLE);
            mBtnAdd.setVisibility(View.VISIBLE);
            mBtnRemove.setVisibility(View.VISIBLE);
            mBtnSetting.setVisibility(View.VISIBLE);
            if (mBtnAddToPersonal != null) {
                mBtnAddToPersonal.setVisibility(View.VISIBLE);
            }

            if (mBtnLockUnlock.getVisibility() == View.VISIBLE) {
                mBtnAdd.setNextFocusUpId(mBtnLockUnlock.getId());
                mBtnLockUnlock.setFocusable(true);
                mBtnLockUnlock.requestFocus();
            } else {
                mBtnAdd.requestFocus();
                mBtnAdd.setNextFocusUpId(mBtnAdd.getId());
                mBtnLockUnlock.setFocusable(false);
            }
        } else {
            // The more button comes back only outside the selection modes, where the selection
            // header takes its place.
            if ((mIsUninstall == false) && (mIsAddToPersonal == false)) {
                mBtnMore.setVisibility(View.VISIBLE);
            }
            // Adding for accessibility
            mGridMain.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mGridMain.setFocusable(true);
            if (mHidden != null) {
                mHidden.setVisibility(View.GONE);
            }
            mLayoutMore.setVisibility(View.GONE);
            mBtnAdd.setVisibility(View.GONE);
            mBtnRemove.setVisibility(View.GONE);
            mBtnSetting.setVisibility(View.GONE);
            
            if (mBtnAddToPersonal != null) {
                mBtnAddToPersonal.setVisibility(View.GONE);
            }
        }
    }

    /**
     * true swaps the title lines and settings for the selection header (checkbox row or item
     * selector with the count) and hides and disables the more button. false restores the normal
     * header, hides Done, unchecks the checkbox, which runs its listener, and redraws the title.
     */
    private void showRemoveLayout(boolean bShow) {
        if (bShow) {
            if (mBtnSetting != null) {
                mBtnSetting.setVisibility(View.GONE);
            }
            if (mTitleTop != null) {
                mTitleTop.setVisibility(View.INVISIBLE);
            }
            if (mTitleTop2 != null) {
                mTitleTop2.setVisibility(View.INVISIBLE);
            }
            if (mTitleBottom2 != null) {
                mTitleBottom2.setVisibility(View.INVISIBLE);
            }
            if (mCheckboxLayout != null) {
                mCheckboxLayout.setVisibility(View.VISIBLE);
            }
            if (mSelected != null) {
                mSelected.setVisibility(View.VISIBLE);
            }
            if (mTitle != null) {
                mTitle.setVisibility(View.GONE);
            }
            if (itemSelector != null) {
                itemSelector.setVisibility(View.VISIBLE);
            }
            if (mCheckboxLayout != null) {
                mCheckboxLayout.setVisibility(View.VISIBLE);
            }

            mBtnMore.setVisibility(View.GONE);
            mBtnMore.setEnabled(false);
        } else {
            if (mBtnSetting != null) {
                mBtnSetting.setVisibility(View.VISIBLE);
            }
            mBtnMore.setVisibility(View.VISIBLE);
            mBtnMore.setEnabled(true);
            mBtnDone.setVisibility(View.GONE);
            if (mTitleTop != null) {
                if (isKnoxVersionPostV24AndNewModel) {
                    mTitleTop.setVisibility(View.VISIBLE);
                } else {
                    mTitleTop.setVisibility(View.INVISIBLE);
                }
            }
            if (mTitleTop2 != null) {
                mTitleTop2.setVisibility(View.VISIBLE);
            }
            if (mTitleBottom2 != null) {
                mTitleBottom2.setVisibility(View.VISIBLE);
            }
            if (mCheckboxLayout != null) {
                mCheckboxLayout.setVisibility(View.GONE);
            }

            if (mBtnCheck != null) {
                mBtnCheck.setChecked(false);
            }
            if (mSelected != null) {
                mSelected.setVisibility(View.GONE);
            }
            if (itemSelector != null) {
                itemSelector.setVisibility(View.GONE);
            }
            // Redrawing the title is needed because the selection buttons hid every title view.
            setFolderTitle(mCurrentPersonaId);
        }
    }

    /**
     * Installs listeners once after the views are bound. Settings, Add, Remove and Add to personal
     * share one pattern when the container is not active: a restarting container opens the locked
     * screen in the parent user, otherwise the unlock activity starts in the container and
     * mUnlockReq is set so onResume can replay the action.
     */
    public void setCallBack() {
        mGridMain.setLongClickable(true);
        mGridMain.setClickable(true);
        // Scroll state is forwarded to whatever adapter mKnoxAppAdapter holds when the event
        // arrives.
        mGridMain.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mKnoxAppAdapter.scrollStateChanged(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // This first drag listener is removed by onResume; ItemLongClick installs a fresh one for
        // each drag.
        mGridMain.setOnDragListener(new MyDragListener());

        if (mBtnSetting != null) {
            mBtnSetting.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    ComponentName component;
                    // Persona 1 opens KnoxSettingsActivity and any other value
                    // KnoxSettingsActivity2.
                    if (mCurrentPersonaId == 1) {
                        component = new ComponentName("com.sec.knox.containeragent2",
                                "com.sec.knox.containeragent2.ui.settings.KnoxSettingsActivity");
                    } else {
                        component = new ComponentName("com.sec.knox.containeragent2",
                                "com.sec.knox.containeragent2.ui.settings.KnoxSettingsActivity2");
                    }
                    if (!mPM.getStateManager(mCurrentUserId).inState(PersonaState.ACTIVE)) {
                        PersonaInfo pi = mPM.getPersonaInfo(mCurrentUserId);
                        // Container is being restarted: show the locked screen in the parent user
                        if ((pi != null) && pi.needsRestart && pi.isRestarting) {
                            Log.d(TAG, "container is currently being restarted.");
                            intent.setClassName("com.sec.knox.switcher",
                                    "com.sec.knox.switcher.ContainerKLMSLockedActivity");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("type", 3);
                            intent.putExtra("userid", mCurrentUserId);
                            try {
                                mContext.startActivityAsUser(intent, new UserHandle(pi.getParentId()));
                            } catch (Exception e) {
                                Log.d(TAG, "startActivityAdminLocked Exception: " + e.toString());
                            }
                        } else {
                            ComponentName component2 = new ComponentName("com.sec.knox.containeragent2",
                                    "com.sec.knox.containeragent2.ui.lwc.TransparentActivity");
                            // The unlock activity is told which settings screen to open next
                            // through launchPkg and launchActivity; mUnlockReq then makes onResume
                            // take its replay path with nothing queued.
                            intent.setComponent(component2);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.putExtra("launchPkg", component.getPackageName());
                            intent.putExtra("launchActivity", component.getClassName());
                            mContext.startActivityAsUser(intent, mCurrentUserHandle);
                            mUnlockReq = true;
                        }
                    } else {
                        // An active container opens settings directly; CLEAR_TOP brings an
                        // existing settings instance forward instead of stacking another.
                        intent.setComponent(component);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            mContext.startActivityAsUser(intent, mCurrentUserHandle);
                        } catch (Exception expe) {
                            Log.d(TAG, "startActivityAsUser: " + expe);
                        }
                    }
                    showMoreLayout(false);
                }
            });
        }

        // Manual lock broadcasts CONTAINER_MANUAL_LOCK_INTERNAL with the user id to all users,
        // locks the persona, shows a toast naming the container (its changed name, or else the
        // default name for persona 1 or 2) and closes the folder.
        if (mBtnLockUnlock != null) {
            mBtnLockUnlock.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onUserInteraction();
                    KnoxLog.i(TAG, "Folder style manually lock on PersonaId: " + mCurrentUserId);
                    Intent lockIntent = new Intent("samsung.knox.trust.action.CONTAINER_MANUAL_LOCK_INTERNAL");
                    lockIntent.putExtra("personaId", mCurrentUserId);
                    mContext.sendBroadcastAsUser(lockIntent, UserHandle.ALL);
                    mPM.lockPersona(mCurrentUserId);
                    String myknoxName = mPM.getKnoxNameChangedAsUser(mCurrentUserId);
                    if (myknoxName != null) {
                        Toast.makeText(getApplicationContext(), String.format(mContext.getString(R.string.locked_toast), myknoxName), Toast.LENGTH_SHORT).show();
                    } else {
                        String knoxName;
                        if (mCurrentPersonaId == 1) {
                            knoxName = mContext.getString(R.string.knox_first_default_shortcut_name);
                        } else {
                            knoxName = mContext.getString(R.string.knox_second_default_shortcut_name);
                        }
                        Toast.makeText(getApplicationContext(), String.format(mContext.getString(R.string.locked_toast), knoxName), Toast.LENGTH_SHORT).show();
                    }
                    showMoreLayout(false);
                    finish();
                }
            });
        }

        mBtnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setMoreLayoutBtnEnabling();
                showMoreLayout(!isMoreLayout);
            }
        });

        // Add gets its click handler and isMoveAppsToContainerAllowed only when the container
        // manager and its RCP policy are available; any failure leaves the flag false, which
        // disables Add.
        KnoxContainerManager containerMgr = null;

        try {
            if (mEkm != null) {
                containerMgr = mEkm.getKnoxContainerManager(mKnoxFolderActivity, mCurrentUserId);
            }
            if (containerMgr != null) {
                RCPPolicy rcpPolicy = containerMgr.getRCPPolicy();
                if (rcpPolicy != null) {
                    isMoveAppsToContainerAllowed = rcpPolicy.isMoveAppsToContainerAllowed();

                    // Locked: queue the add with mAddApp so onResume starts
                    // BackgroundTaskForAddApps after unlock. Active: run the task now.
                    mBtnAdd.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!mPM.getStateManager(mCurrentUserId).inState(PersonaState.ACTIVE)) {
                                PersonaInfo pi = mPM.getPersonaInfo(mCurrentUserId);
                                // Container is being restarted: show the locked screen in the parent user
                                if ((pi != null) && pi.needsRestart && pi.isRestarting) {
                                    Log.d(TAG, "container is currently being restarted.");
                                    Intent intent = new Intent();
                                    intent.setClassName("com.sec.knox.switcher",
                                            "com.sec.knox.switcher.ContainerKLMSLockedActivity");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("type", 3);
                                    intent.putExtra("userid", mCurrentUserId);
                                    try {
                                        mContext.startActivityAsUser(intent,
                                                new UserHandle(pi.getParentId()));
                                    } catch (Exception e) {
                                        Log.d(TAG, "startActivityAdminLocked Exception: " + e.toString());
                                    }
                                } else {
                                    Intent intent = new Intent();
                                    ComponentName component = new ComponentName("com.sec.knox.containeragent2",
                                            "com.sec.knox.containeragent2.ui.lwc.TransparentActivity");
                                    intent.setComponent(component);
                                    intent.setAction(Intent.ACTION_MAIN);
                                    try {
                                        mContext.startActivityAsUser(intent, new UserHandle(mCurrentUserId));
                                    } catch (Exception expe) {
                                        Log.d(TAG, "startActivityAsUser: " + expe);
                                    }
                                    mUnlockReq = true;
                                    mAddApp = true;
                                }
                            } else {
                                BackgroundTaskForAddApps task = new BackgroundTaskForAddApps(FolderContainer.this);
                                task.execute();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
        // Enabling is recomputed here and again by setMoreLayoutBtnEnabling each time the menu
        // opens.
        if (isMoveAppsToContainerAllowed) {
            mBtnAdd.setEnabled(true);
        } else {
            mBtnAdd.setEnabled(false);
        }

        // Removal mode is set before the state check so that the replay after unlock also runs in
        // it. When active, checkAppFlag filters listAppInfo to removable apps and a fresh adapter
        // in selection mode replaces the grid; the title views are hidden in every case.
        mBtnRemove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mIsUninstall = true;
                setSpinnerItems(0);
                if (itemSelector != null) {
                    itemSelector.setVisibility(View.VISIBLE);
                }
                if (mCheckboxLayout != null) {
                    mCheckboxLayout.setVisibility(View.VISIBLE);
                }
                // Locked: the unlock activity starts and mRemoveApp is queued, so onResume
                // rebuilds in removal mode and restores the saved selection.
                if (!mPM.getStateManager(mCurrentUserId).inState(PersonaState.ACTIVE)) {
                    PersonaInfo pi = mPM.getPersonaInfo(mCurrentUserId);
                    // Container is being restarted: show the locked screen in the parent user
                    if ((pi != null) && pi.needsRestart && pi.isRestarting) {
                        Log.d(TAG, "container is currently being restarted.");
                        Intent intent = new Intent();
                        intent.setClassName("com.sec.knox.switcher",
                                "com.sec.knox.switcher.ContainerKLMSLockedActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("type", 3);
                        intent.putExtra("userid", mCurrentUserId);
                        try {
                            mContext.startActivityAsUser(intent, new UserHandle(pi.getParentId()));
                        } catch (Exception e) {
                            Log.d(TAG, "startActivityAdminLocked Exception: " + e.toString());
                        }
                    } else {
                        Intent intent = new Intent();
                        ComponentName component = new ComponentName("com.sec.knox.containeragent2",
                                "com.sec.knox.containeragent2.ui.lwc.TransparentActivity");
                        intent.setComponent(component);
                        intent.setAction(Intent.ACTION_MAIN);
                        try {
                            mContext.startActivityAsUser(intent, new UserHandle(mCurrentUserId));
                        } catch (Exception expe) {
                            Log.d(TAG, "startActivityAsUser= " + expe);
                        }
                        mUnlockReq = true;
                        mRemoveApp = true;
                    }
                } else {
                    // checkAppFlag runs on the current list without reloading, so the filter
                    // applies to what is already shown.
                    checkAppFlag();
                    mKnoxAppAdapter = new KnoxFolderAppInfoAdapter(mKnoxFolderActivity, listAppInfo);
                    mKnoxAppAdapter.setUninstallMode(mIsUninstall);
                    mGridMain.setAdapter(mKnoxAppAdapter);
                    mGridMain.setOnItemClickListener(mKnoxAppAdapter);
                    showMoreLayout(false);
                    showRemoveLayout(true);
                }
                mTitle.setVisibility(View.GONE);
                mTitle1.setVisibility(View.GONE);
                mTitle2.setVisibility(View.GONE);
            }
        });

        // Same flow as Remove, but checkAppFlag narrows the list to apps that
        // isPossibleAddToPersonal accepts.
        if (mBtnAddToPersonal != null) {
            mBtnAddToPersonal.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mIsAddToPersonal = true;
                    setSpinnerItems(0);
                    if (itemSelector != null) {
                        itemSelector.setVisibility(View.VISIBLE);
                    }
                    if (mCheckboxLayout != null) {
                        mCheckboxLayout.setVisibility(View.VISIBLE);
                    }
                    if (!mPM.getStateManager(mCurrentUserId).inState(PersonaState.ACTIVE)) {
                        PersonaInfo pi = mPM.getPersonaInfo(mCurrentUserId);
                        // Container is being restarted: show the locked screen in the parent user
                        if ((pi != null) && pi.needsRestart && pi.isRestarting) {
                            Log.d(TAG, "container is currently being restarted.");
                            Intent intent = new Intent();
                            intent.setClassName("com.sec.knox.switcher",
                                    "com.sec.knox.switcher.ContainerKLMSLockedActivity");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("type", 3);
                            intent.putExtra("userid", mCurrentUserId);
                            try {
                                mContext.startActivityAsUser(intent, new UserHandle(pi.getParentId()));
                            } catch (Exception e) {
                                Log.d(TAG, "startActivityAdminLocked Exception: " + e.toString());
                            }
                        } else {
                            Intent intent = new Intent();
                            ComponentName component = new ComponentName("com.sec.knox.containeragent2",
                                    "com.sec.knox.containeragent2.ui.lwc.TransparentActivity");
                            intent.setComponent(component);
                            intent.setAction(Intent.ACTION_MAIN);
                            try {
                                mContext.startActivityAsUser(intent, new UserHandle(mCurrentUserId));
                            } catch (Exception expe) {
                                Log.d(TAG, "startActivityAsUser= " + expe);
                            }
                            mUnlockReq = true;
                            mAddToPersonal = true;
                        }
                    } else {
                        checkAppFlag();
                        mKnoxAppAdapter = new KnoxFolderAppInfoAdapter(mKnoxFolderActivity, listAppInfo);
                        mKnoxAppAdapter.setUninstallMode(mIsAddToPersonal);
                        mGridMain.setAdapter(mKnoxAppAdapter);
                        mGridMain.setOnItemClickListener(mKnoxAppAdapter);
                        showMoreLayout(false);
                        showRemoveLayout(true);
                    }
                    mTitle.setVisibility(View.GONE);
                    mTitle1.setVisibility(View.GONE);
                    mTitle2.setVisibility(View.GONE);
                }
            });
        }

        // Done dismisses the popup first. With nothing selected, either mode is simply dropped and
        // the list reloaded; removal runs BackgroundTask, and add-to-personal sends the shortcut
        // broadcast synchronously, leaves the mode and rebuilds both grids at once.
        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((itemSelector != null) && (mPopUp.isShowing())) {
                    mPopUp.dismiss();
                }
                if (mIsUninstall) {
                    if (mKnoxAppAdapter.getSelectedItemCount() == 0) {
                        mIsUninstall = false;
                        loadAppList();
                    } else {
                        BackgroundTask task = new BackgroundTask(FolderContainer.this);
                        task.execute();
                    }
                } else if (mIsAddToPersonal) {
                    if (mKnoxAppAdapter.getSelectedItemCount() == 0) {
                        mIsAddToPersonal = false;
                        loadAppList();
                    } else {
                        // The broadcast reads the current adapter's selection, so it must go out
                        // before the reload and the new adapter replace it.
                        addToPersonal();
                        mIsAddToPersonal = false;
                        loadAppList();

                        // Refresh folder adapter after unselect all intems for Add to personal
                        mKnoxAppAdapter = new KnoxFolderAppInfoAdapter(mKnoxFolderActivity, listAppInfo);
                        mKnoxAppAdapter.setUninstallMode(mIsAddToPersonal);
                        mGridMain.setAdapter(mKnoxAppAdapter);
                        mGridMain.setOnItemClickListener(mKnoxAppAdapter);
                        addIconAdapter.setIconCount(listAppInfo.size(), maxGridXCount);
                        mAddGrid.setNumColumns(maxGridXCount - 1);
                        mAddGrid.setAdapter(addIconAdapter);
                        mGridMain.setVisibility(View.VISIBLE);
                        mGridMain.invalidate();

                        // Both calls receive false here because mIsAddToPersonal was just cleared,
                        // which restores the normal header and hides Done.
                        showRemoveLayout(mIsAddToPersonal);
                        enableDoneBtn(mIsAddToPersonal);
                    }
                }
            }
        });


        // Tapping the dimmed area outside the folder closes it; the folder itself is clickable, so
        // taps inside are consumed there and do not reach this listener.
        mGrayArea.setClickable(true);
        mGrayArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mFolderArea.setClickable(true);
    } // end of setCallBack

    /**
     * Handles one drag over mGridMain. While the finger moves, icons between the old and new slot
     * slide one place and dragOffset tracks which item is drawn in each slot; the stored order
     * changes only on drop. Positions beyond topPosition or bottomPosition scroll the grid.
     */
    class MyDragListener implements View.OnDragListener {

        /**
         * exited is true after the drag leaves the grid, isAdapterSet marks a completed reorder
         * drop, and destPosition is the last target slot. prevMinPosition starts at 10000 so the
         * first upward scroll passes its check, and prevMaxPosition starts at 0 for downward
         * scrolls.
         */
        boolean exited = false;
        boolean isAdapterSet = false;
        int destPosition = -1;
        KnoxAppInfo appInfo = null;
        ImageView ivIcon = null;
        long startScrollTime = 0;
        int prevMinPosition = 10000;
        int prevMaxPosition = 0;

        // implements onDrag
        public boolean onDrag(View v, DragEvent event) {

            switch (event.getAction()) {

                case DragEvent.ACTION_DRAG_ENTERED: {
                    exited = false;
                    break;
                }

                // Marks the picked item and replaces its icon with a glowing outline in
                // lwc_app_glow_color, enlarged by 1.11 on newer phones. Position 0 takes its icon
                // from the grid's first child rather than from pView, matching ItemLongClick.
                case DragEvent.ACTION_DRAG_STARTED: {
                    prevDestPosition = movedAppPosition;
                    if (movedAppPosition == 0) {
                        appInfo = listAppInfo
                                .get(movedAppPosition);

                        ivIcon = (ImageView) mGridMain
                                .getChildAt(0).
                                        findViewById(R.id.knox_app_icon);
                    } else {
                        appInfo = listAppInfo
                                .get(movedAppPosition);

                        ivIcon = (ImageView) appInfo.pView
                                .findViewById(R.id.knox_app_icon);
                    }

                    appInfo.isDraggedItem = true;
                    ivIcon.
                            setImageBitmap(createOutline(mShortcutUtil.drawableToBitmap(appInfo.getIcon())));
                    ivIcon.setColorFilter(getColor(R.color.lwc_app_glow_color));
                    if (Utils.isKnoxVersionPostV24AndNewModel() && !Utils.isTablet()) {
                        ivIcon.setScaleX(1.11f);
                        ivIcon.setScaleY(1.11f);
                    }

                    isDragMode = true;
                    break;
                }

                // Two timers gate the work: nothing happens within 500 ms of the last scroll, and
                // after 1000 ms a point above topPosition scrolls to curPosition minus
                // maxGridYCount, or below bottomPosition to curPosition plus maxGridYCount, ending
                // this event. At slot 14 with 4 rows near the top, the grid scrolls to 10 when 10
                // is below prevMinPosition.
                case DragEvent.ACTION_DRAG_LOCATION: {
                    int x1 = Math.round(event.getX());
                    int y1 = Math.round(event.getY());
                    long curTime = System.currentTimeMillis();
                    int curPosition = mGridMain.pointToPosition(x1, y1);
                    if (curTime >= (startScrollTime + 500)) {
                        if (curTime > (startScrollTime + 1000)) {
                            int getSelection;
                            if (y1 < topPosition) {
                                getSelection = curPosition;
                                getSelection = getSelection - maxGridYCount;
                                if (getSelection >= 0 && getSelection < prevMinPosition) {
                                    final int movePosition = getSelection;
                                    mGridMain.post(new Runnable() {
                                        public void run() {
                                            mGridMain.smoothScrollToPosition(movePosition);
                                        }
                                    });
                                    startScrollTime = System.currentTimeMillis();
                                    prevMinPosition = curPosition;
                                    prevMaxPosition = 0;
                                    KnoxLog.i(TAG, "y1<topPosition getSelection:" + getSelection);

                                    break;
                                }
                            } else if (y1 > bottomPosition) {
                                getSelection = curPosition;
                                getSelection = getSelection + maxGridYCount;
                                if (getSelection <= listAppInfo.size() && prevMaxPosition < getSelection) {
                                    final int movePosition = getSelection;
                                    mGridMain.post(new Runnable() {
                                        public void run() {
                                            mGridMain.smoothScrollToPosition(movePosition);
                                        }
                                    });

                                    prevMaxPosition = curPosition;
                                    prevMinPosition = 10000;
                                    KnoxLog.i(TAG, "y1>bottomPosition getSelection:" + getSelection);
                                    startScrollTime = System.currentTimeMillis();
                                    break;
                                }
                            }
                        }
                        // Reorders only for a valid, visible slot other than the one where the
                        // dragged icon is drawn now.
                        if (curPosition >= 0 && curPosition < listAppInfo.size() && curPosition != prevDestPosition &&
                                curPosition >= mGridMain.getFirstVisiblePosition() && curPosition <= mGridMain.getLastVisiblePosition()) {
                            destPosition = curPosition;
                            // Moving back, say from slot 6 to 3: the dragged icon slides 6 to 3,
                            // the icons in slots 5, 4 and 3 each slide one slot forward, and
                            // dragOffset ends with slots 4, 5 and 6 holding the items previously
                            // drawn in 3, 4 and 5 and slot 3 holding the moved item.
                            if (destPosition < prevDestPosition) {
                                KnoxLog.i(TAG, "1111 destPosition:" + destPosition + ",prevDestPosition:" + prevDestPosition + ",movedAppPosition:" + movedAppPosition);
                                displayGridIconsAnimation(destPosition, prevDestPosition, movedAppPosition);
                                dragOffset.put(prevDestPosition, dragOffset.get(prevDestPosition - 1));
                                for (int i = prevDestPosition - 1; i >= destPosition; i--) {
                                    displayGridIconsAnimation(i + 1, i, movedAppPosition);
                                    dragOffset.put(i, dragOffset.get(i - 1) == null ? 0 : dragOffset.get(i - 1));
                                    KnoxLog.i(TAG, "destPosition:" + i + ",prevDestPosition:" + (i - 1) + ",dragOffset.get(i-1):" + String.valueOf(dragOffset.get(i - 1)));
                                }
                                dragOffset.put(destPosition, movedAppPosition);
                            } else if (destPosition > prevDestPosition) {
                                // Moving forward, say from slot 2 to 5: the dragged icon slides to
                                // 5, icons in 3, 4 and 5 slide back one slot, and dragOffset ends
                                // with slots 2, 3 and 4 holding the items from 3, 4 and 5 and slot
                                // 5 holding the moved item.
                                displayGridIconsAnimation(destPosition, prevDestPosition, movedAppPosition);
                                dragOffset.put(prevDestPosition, dragOffset.get(prevDestPosition + 1));
                                for (int i = prevDestPosition + 1; i <= destPosition; i++) {
                                    displayGridIconsAnimation(i - 1, i, movedAppPosition);
                                    dragOffset.put(i, dragOffset.get(i + 1));
                                }
                                dragOffset.put(destPosition, movedAppPosition);
                            }
                            // The slot reached becomes the base for the next move, so each move
                            // animates only the difference.
                            prevDestPosition = destPosition;
                        }
                    }
                    break;
                }

                // Leaving the grid is remembered so DRAG_ENDED reloads and discards the animated
                // layout.
                case DragEvent.ACTION_DRAG_EXITED: {
                    exited = true;
                    break;
                }

                // The add-icon grid is hidden, and the target is taken from the drop point, not
                // from the last animated slot.
                case DragEvent.ACTION_DROP: {

                    if (mAddGrid != null && mAddGrid.getVisibility() == View.VISIBLE) {
                        mAddGrid.setVisibility(View.GONE);
                    }
                    int x = Math.round(event.getX());
                    int y = Math.round(event.getY());
                    destPosition = mGridMain.pointToPosition(x, y);

                    // A drop on another valid slot reorders the database by the two row ids, then
                    // reloads and reattaches the adapter so the animated offsets are discarded.
                    KnoxAppInfo sourceAppInfo = listAppInfo.get(movedAppPosition);
                    if (destPosition < listAppInfo.size() && destPosition >= 0
                            && movedAppPosition != destPosition) {
                        KnoxAppInfo destinationAppInfo = listAppInfo.get(destPosition);

                        long sourceDbID = sourceAppInfo.getDbId();
                        long destDbID = destinationAppInfo.getDbId();
                        KnoxLog.i(TAG, "[ACTION_DROP] sourceDbID: " + sourceDbID + " sourceName: " + sourceAppInfo.mName +
                                " sourcePosition: " + sourceAppInfo.position +
                                " -> destDbID: " + destDbID + " destPosition: " + destinationAppInfo.position);

                        mDbHelper.reOrderAfterDrop(sourceDbID, destDbID, mCurrentUserId);
                        loadAppList();
                        // Newer phones keep the first visible position across the reattach, so a
                        // scrolled grid does not jump to the top.
                        if (Utils.isKnoxVersionPostV24AndNewModel() && !Utils.isTablet()) {
                            int position = mGridMain.getFirstVisiblePosition();
                            mGridMain.setAdapter(mKnoxAppAdapter);
                            mGridMain.setSelection(position);
                            mGridMain.invalidate();
                        } else {
                            mGridMain.setAdapter(mKnoxAppAdapter);
                            mGridMain.invalidate();
                        }
                        isAdapterSet = true;
                        destPosition = -1;
                    } else if (!exited) {
                        // A drop on the original slot or outside any item only reattaches the
                        // adapter, unless the drag had left the grid, in which case DRAG_ENDED
                        // handles it.
                        if (Utils.isKnoxVersionPostV24AndNewModel() && !Utils.isTablet()) {
                            int position = mGridMain.getFirstVisiblePosition();
                            mGridMain.setAdapter(mKnoxAppAdapter);
                            mGridMain.setSelection(position);
                            mGridMain.invalidate();
                        } else {
                            mGridMain.setAdapter(mKnoxAppAdapter);
                            mGridMain.invalidate();
                        }
                    }

                    // The drop also ends drag mode and removes the listener, so the next drag
                    // needs ItemLongClick to install a new one.
                    isDragMode = false;
                    setOriginalGridView();
                    mDragDropBG.setVisibility(View.GONE);
                    mGridMain.setOnDragListener(null);
                    break;
                }

                // Because && binds before ||, an exited drag always reloads; otherwise a reload
                // needs an out-of-range destPosition and no adapter already set by the drop.
                case DragEvent.ACTION_DRAG_ENDED: {
                    if (exited || (destPosition >= listAppInfo
                            .size() || destPosition < 0) && !isAdapterSet) {
                        // reset the icon
                        loadAppList();
                        mGridMain.setAdapter(mKnoxAppAdapter);
                        mGridMain.invalidate();
                    }
                    exited = false;
                    isAdapterSet = false;
                    prevDestPosition = -1;

                    // Identity mapping again, ready for the next drag.
                    for (int i = 0; i < listAppInfo.size(); i++) {
                        dragOffset.put(i, i);
                    }

                    isDragMode = false;
                    setOriginalGridView();
                    mAddGrid.setVisibility(View.GONE);
                    mDragDropBG.setVisibility(View.GONE);
                    mGridMain.setOnDragListener(null);
                    break;
                }
            }
            return true;
        }
    }

    /**
     * Starts a drag for the long-pressed item unless a selection mode is on, in which case it
     * returns true and consumes the press. It builds plain-text ClipData from the item's tag,
     * hides the label and badge, shrinks the grid and icons and installs a fresh MyDragListener; a
     * startDrag exception undoes the drag look and returns false.
     */
    public boolean ItemLongClick(View view) {
        boolean handLongClickEnd = true;

        if ((mIsUninstall == true) || (mIsAddToPersonal == true)) { // do not drag
            return true;
        }
        showMoreLayout(false);
        mGridMain.setOnDragListener(new MyDragListener());

        if (mAddGrid != null && mAddGrid.getVisibility() == View.GONE && !isKnoxVersionPostV24AndNewModel) {
            mAddGrid.setVisibility(View.VISIBLE);
        }

        KnoxAppInfo appInfo = (KnoxAppInfo) view.getTag();
        movedAppPosition = appInfo.position;
        // Position 0 uses the grid's first child as the dragged view rather than the pressed one.
        if (movedAppPosition == 0) {
            view = mGridMain.getChildAt(0);
        }

        ClipData.Item item = new ClipData.Item(view
                .getTag().toString());

        TextView tvName = (TextView) view
                .findViewById(R.id.knox_app_name);
        ImageView ivBadgeIcon = (ImageView)view
                .findViewById(R.id.knox_app_badge_icon);

        String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        ClipData data = new ClipData(view.getTag()
                .toString(), mimeTypes, item);
        // The label and badge stay hidden until the adapter is reattached when the drag ends.
        tvName.setVisibility(View.INVISIBLE);
        ivBadgeIcon.setVisibility(View.INVISIBLE);

        if (Utils.isKnoxVersionPostV24AndNewModel() && !Utils.isTablet()) {
            ImageView ivIcon = (ImageView) view
                    .findViewById(R.id.knox_app_icon);
            ivIcon.setScaleX(0.9f);
            ivIcon.setScaleY(0.9f);
        }

        for (int i = 0; i < listAppInfo.size(); i++) {
            dragOffset.put(i, i);
        }

        int indexBg = (int) Math.ceil((double) listAppInfo.size() / (double) maxGridXCount);
        if (indexBg != 0) {
            indexBg--;
        }

        mDragDropBG.setImageResource(bgImgforDragDrop[0]);

        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);

        try {
            view.startDrag(data, shadowBuilder, view, 0);
        } catch (Exception e) {
            isDragMode = false;
            setOriginalGridView();
            mGridMain.invalidate();
            mDragDropBG.setVisibility(View.GONE);
            mGridMain.setOnDragListener(null);
            return false;
        }
        // Scaling is applied only after startDrag succeeded. Icons are reached through each item's
        // pView, and an item without a view is skipped by the empty catch.
        mGridMain.setScaleX(gridMainScale);
        mGridMain.setScaleY(gridMainScale);
        mGridMain.getChildAt(0).setScaleX(iconScale);
        mGridMain.getChildAt(0).setScaleY(iconScale);
        for (int i = 0; i < listAppInfo.size(); i++) {
            try {
                KnoxAppInfo appInfo2 = (KnoxAppInfo) mGridMain.getAdapter().getItem(i);
                appInfo2.pView.setScaleX(iconScale);
                appInfo2.pView.setScaleY(iconScale);
            } catch (Exception e) {
            }
        }

        return handLongClickEnd;
    }

    /**
     * Clears and refills listAppInfo for mCurrentUserId. On a user's first launch badge counts are
     * imported first; APP_INFO_FROM_PKG (true by default and after a build change) rebuilds from
     * launcher activities and is then saved false, otherwise rows come from the database.
     * checkAppFlag then sets flags and may narrow the list, and the folder is resized.
     */
    public void loadAppList() {
        Log.i(TAG, "loadAppList Time:" + System.currentTimeMillis());
        listAppInfo.clear();

        String key = Integer.toString(mCurrentUserId);
        boolean AppInfoFromPkgPref = Utils.loadPreference(mContext, "APP_INFO_FROM_PKG", key,
                true);
        Log.i(TAG, "loadAppList loadPref key/AppInfoFromPkgPref:" + " " + key + AppInfoFromPkgPref);

        boolean isFirstLaunch = Utils.loadPreference(mContext, "FOLDER_FIRST_LAUNCH", key,
                true);
        Log.i(TAG, "loadAppList loadPref key/isFirstLaunch:" + " " + key + isFirstLaunch);

        // Badge rows are imported before the list is read so any shortcuts they create appear in
        // this load.
        if (isFirstLaunch) {
            setBadgeCount(mCurrentUserId);
        }
        if (AppInfoFromPkgPref) {
            getAppInfoFromPackageManager();
            Utils.savePreference(mContext, "APP_INFO_FROM_PKG", key, false);
            Log.i(TAG, "savePref key/AppInfoFromPkgPref:" + " " + key +
                    Utils.loadPreference(mContext, "APP_INFO_FROM_PKG", key, true));
        } else {
            getAppInfoFromDb(true);
        }
        // Runs after every load, so a selection mode always sees the filtered list.
        checkAppFlag();

        if (listAppInfo.size() == 0) {
            mEmptyListText.setVisibility(View.VISIBLE);
            mGridMain.setVisibility(View.GONE);
        }

        for (int i = 0; i < listAppInfo.size(); i++) {
            dragOffset.put(i, i);
        }

        ViewGroup.LayoutParams lparam = mFolderArea.getLayoutParams();
        // Height uses the database shortcut count, so in a selection mode the folder keeps the
        // size of the full list. With 13 shortcuts in 4 columns, ceil(3.25) gives 4 lines, capped
        // at maxGridYCount, and the height is matrixLayoutInfos[7] dp.
        int numberOfLines = (int) Math.ceil((double) mDbHelper.getShortcutCount(mCurrentUserId) / (double) maxGridXCount);
        if (numberOfLines > maxGridYCount) {
            numberOfLines = maxGridYCount;
        }

        if (numberOfLines == 0) {
            numberOfLines = 1;
        }
        lparam.height = mShortcutUtil.getPixelbyDp(matrixLayoutInfos[numberOfLines - 1 + 4]);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // In landscape with orientation support the width is the screen width in dp minus a third
        // of its height in dp, so an 800 by 480 dp screen gives 640 dp.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;

        String strOrientation = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait";
        if (isOrientationSupported && strOrientation == "Landscape") {
            lparam.width = mShortcutUtil.getPixelbyDp((int) (dpWidth - (dpHeight/3)));
        }

        KnoxLog.d(TAG, "numberOfLines= " + numberOfLines);
        mFolderArea.setLayoutParams(lparam);
        Log.i(TAG, "loadAppList Time2:" + System.currentTimeMillis());
    }

    /**
     * The fade-in runs alpha 0 to 1 over 200 ms, keeps mIsFadein true while running, and on its
     * end makes the background opaque and tints the status bar. The fade-out from
     * fade_out_from_center holds its last frame and finishes the activity when it ends.
     */
    private void initAnimation() {
        // fade in animation
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        fadeInAnimation.setDuration(200);

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                mGrayAreaBg.setAlpha(1.0f);
                mWindow.setStatusBarColor(getColor(R.color.lwc_behind_bg_color));
                mIsFadein = false;
            }

            @Override
            public void onAnimationStart(Animation arg0) {
                mIsFadein = true;
            }
        });

        fadeOutAnimation = (AnimationSet) AnimationUtils
                .loadAnimation(mContext, R.anim.fade_out_from_center);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                finish();
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });
        fadeOutAnimation.setFillAfter(true);
    }


    /**
     * Horizontal and vertical step of one grid cell as a fraction of an icon's own size, read in
     * onCreate and used with RELATIVE_TO_SELF in displayGridIconsAnimation.
     */
    float folderOffsetX;
    float folderOffsetY;

    /**
     * An enabled Done shows Remove or Add text by mode; a disabled Done is hidden rather than
     * greyed.
     */
    public void enableDoneBtn(boolean bEnable) {
        if (mBtnDone != null) {
            mBtnDone.setEnabled(bEnable);
            if(bEnable) {
                if(mIsUninstall) {
                    mBtnDone.setText(R.string.remove);
                } else if(mIsAddToPersonal) {
                    mBtnDone.setText(R.string.add);
                }
                mBtnDone.setVisibility(View.VISIBLE);
            } else {
                mBtnDone.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Closes on container removal start and updates stored app names on locale change.
     * REFRESH_VIEW reloads and rebuilds the grid at the same first visible position, but is
     * ignored during a drag or a selection mode.
     */
    BroadcastReceiver LWCFolderReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (action.equals("com.sec.knox.container.action.containerremovalstarted")) {
                    finish();
                } else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                    Log.d(TAG, "Locale changed");
                    Utils.modifyAppNameInfo(context, mCurrentUserId);
                } else if (action.equals("com.sec.knox.action.REFRESH_VIEW")) {
                    Log.d(TAG, "REFRESH_VIEW" +" Drag/Uninstall/AddToPersonal : " + isDragMode + mIsUninstall + mIsAddToPersonal);
                    if ((isDragMode == false) && (mIsUninstall == false) &&
                            (mIsAddToPersonal == false)) {
                        int position = mGridMain.getFirstVisiblePosition();
                        loadAppList();
                        mKnoxAppAdapter = new KnoxFolderAppInfoAdapter(mKnoxFolderActivity, listAppInfo);
                        mGridMain.setAdapter(mKnoxAppAdapter);
                        mGridMain.setSelection(position);
                        mGridMain.invalidate();
                    }
                }
            }
        }
    };

    /**
     * Returns true without adding items; the Menu key is handled in onKeyDown, which toggles the
     * more menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Unregisters only when onResume registered the receiver; an IllegalArgumentException from
     * unregistering is logged and the flag is cleared either way.
     */
    @Override
    public void onDestroy() {

        if (LWCFolderReceiver != null && LWCFolderReceiverRegistered) {
            try {
                unregisterReceiver(LWCFolderReceiver);
            }
            catch (IllegalArgumentException e) {
                KnoxLog.e(TAG, "failed to unregister LWC Folder receiver");
            }
            LWCFolderReceiverRegistered = false;
        }

        super.onDestroy();
    }

    /**
     * Closes the menu, unbinds the input methods, keeps the current selection in a selection mode,
     * and clears Utils.insideCall, which BackgroundTask sets. The fade-out plays only when the
     * activity is finishing.
     */
    @Override
    public void onPause() {

        super.onPause();

        showMoreLayout(false);
        if (inputmethodConn != null) {
            try {
                mContext.unbindService(inputmethodConn);
            } catch (Exception e) {
            }
            inputmethodConn = null;
        }

        // Remember the current selection so it can be restored later
        if ((mIsUninstall == true) || (mIsAddToPersonal == true)) {
            // In a selection mode an adapter always exists, because every path that enters one
            // builds the adapter first.
            mListSelectedAppInfo = mKnoxAppAdapter.getUninstallSelectedItems();
        }
        Utils.insideCall = false;
        if (isFinishing()) {
            KnoxLog.e(TAG, "isFinishing");
            mGrayArea.startAnimation(fadeOutAnimation);
        } else {
            KnoxLog.e(TAG, "!isFinishing - no animation");
        }
    }

    /**
     * Back closes an open menu, then leaves a selection mode by clearing flags and rerunning
     * onResume with isOnCreate set so the grid does not move, and otherwise finishes after
     * clearing accessibility focus; only that last case returns false. With the menu open, D-pad
     * down focuses the lock entry or Add, left and right are swallowed, and Menu toggles the menu.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMoreLayout) {
                showMoreLayout(false);
            } else if ((mIsUninstall == true) || (mIsAddToPersonal == true)) {
                mIsUninstall = false;
                mIsAddToPersonal = false;
                if (itemSelector != null) {
                    itemSelector.setVisibility(View.GONE);
                    mPopUp.dismiss();
                }
                if (mCheckboxLayout != null) {
                    mCheckboxLayout.setVisibility(View.GONE);
                    mBtnCheck.setChecked(false);
                }
                setSpinnerItems(0);
                isOnCreate = true;
                // onResume is called directly to rebuild the grid and header outside selection
                // mode.
                onResume();
                setFolderTitle(mCurrentPersonaId);
            } else {
                // With accessibility on, focus is cleared from the more button and the first
                // focused grid child before closing.
                if (Settings.Secure.getInt(getContentResolver(), ACCESSIBILITY_ENABLED, 0) == 1) {
                    if (mBtnMore.isAccessibilityFocused()) {
                        mBtnMore.performAccessibilityAction(
                                AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
                    }
                    for (int i = 0; i < mGridMain.getChildCount(); i++) {
                        View v = mGridMain.getChildAt(i);
                        if (v != null && v.isAccessibilityFocused()) {
                            v.performAccessibilityAction(
                                    AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS,
                                    null);
                            break;
                        }
                    }
                }
                finish();
                consumed = false;
            }
        } else {
            // D-pad down enters the menu at the lock entry when visible, or else at Add, unless a
            // menu entry already holds focus, in which case normal handling moves between entries.
            if (isMoreLayout) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (!mBtnLockUnlock.isFocused() && !mBtnAdd.isFocused()
                            && !mBtnRemove.isFocused() && !mBtnSetting.isFocused() &&
                            (mBtnAddToPersonal == null || !mBtnAddToPersonal.isFocused())) {
                        if (mBtnLockUnlock.getVisibility() == View.VISIBLE) {
                            mBtnLockUnlock.requestFocus();
                        } else {
                            mBtnAdd.requestFocus();
                        }
                    } else {
                        consumed = super.onKeyDown(keyCode, event);
                    }
                    return consumed;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    return consumed;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                setMoreLayoutBtnEnabling();
                showMoreLayout(!isMoreLayout);
            } else {
                consumed = super.onKeyDown(keyCode, event);
            }
        }
        return consumed;
    }

    /**
     * Restores only the grid's scale; icon scales set by ItemLongClick are reset when the adapter
     * is reattached.
     */
    public void setOriginalGridView() {
        mGridMain.setScaleX(1.0f);
        mGridMain.setScaleY(1.0f);
    }

    /**
     * Slides the icon that dragOffset maps to slot sourceInAir to destInAir. Offsets are the
     * column and row differences from that icon's own slot times folderOffsetX and folderOffsetY;
     * with 4 columns, item 5 drawn at slot 5 moving to slot 2 goes from (0, 0) to (1, -1) in those
     * units. FillAfter keeps it there until the adapter is reset.
     */
    public void displayGridIconsAnimation(int destInAir, int sourceInAir, int sourcePosition) {

        TranslateAnimation trans = null;

        int columnCount = mGridMain.getNumColumns();
        int sourceCol = sourceInAir % columnCount;
        int sourceRow = sourceInAir / columnCount;
        int destCol = destInAir % columnCount;
        int destRow = destInAir / columnCount;

        // A slot never recorded is treated as holding its own item.
        if (dragOffset.get(sourceInAir) == null) {
            dragOffset.put(sourceInAir, sourceInAir);
        }
        float fromX = folderOffsetX * (sourceCol - (dragOffset.get(sourceInAir) % columnCount));
        float toX = folderOffsetX * (destCol - (dragOffset.get(sourceInAir) % columnCount));

        float fromY = (sourceRow - (dragOffset.get(sourceInAir) / columnCount)) * folderOffsetY;
        float toY = (destRow - (dragOffset.get(sourceInAir) / columnCount)) * folderOffsetY;

        trans = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, fromX,
                TranslateAnimation.RELATIVE_TO_SELF,
                toX, TranslateAnimation.RELATIVE_TO_SELF, fromY,
                TranslateAnimation.RELATIVE_TO_SELF, toY);

        trans.setDuration(200);
        trans.setFillAfter(true);

        // The view is the grid child at dragOffset minus the first visible position; when no such
        // child exists the item's pView is animated instead.
        if ((sourceInAir >= 0) && (sourceInAir < listAppInfo.size())) {
            if (mGridMain.getChildAt(dragOffset.get(sourceInAir) - mGridMain.getFirstVisiblePosition()) != null)
                mGridMain.getChildAt(
                        dragOffset.get(sourceInAir) - mGridMain.getFirstVisiblePosition()).startAnimation(
                        trans);
            else {
                KnoxAppInfo appInfo = (KnoxAppInfo) mGridMain.getAdapter()
                        .getItem(dragOffset.get(sourceInAir));
                appInfo.pView.startAnimation(trans);
            }
        }
    }

    /**
     * An outer blur of radius 10 on the alpha channel gives only the glow around the icon's shape,
     * without its own pixels; a null source returns null.
     */
    public Bitmap createOutline(Bitmap src) {
        Bitmap bitmap = null;
        if (src != null) {
            Paint p = new Paint();
            p.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.OUTER));
            bitmap = src.extractAlpha(p, null);
        }
        return bitmap;
    }

    /**
     * Removes the selected apps off the UI thread under a non-cancelable dialog, with orientation
     * locked and the screen kept on. Apps with flag 2 are disabled, apps with flag 3 are deleted
     * with the observer, and any other app only counts down; the background thread blocks until
     * every app has counted, then onPostExecute reloads and leaves removal mode.
     */
    private class BackgroundTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private PackageDeleteObserver observer = new PackageDeleteObserver();

        /**
         * The dialog theme follows usingWhiteTheme.
         */
        public BackgroundTask(FolderContainer activity) {
            if (usingWhiteTheme == true) {
                dialog = new ProgressDialog(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light));
            } else {
                dialog = new ProgressDialog(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault));
            }
        }

        /**
         * Utils.insideCall is set here and cleared in onPause.
         */
        protected void onPreExecute() {
            if (isOrientationSupported) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog.setMessage(getResources().getString(R.string.uninstalling));
            dialog.setCancelable(false);
            dialog.show();
            Utils.insideCall = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int count = mKnoxAppAdapter.getSelectedItemCount();
            if (count > 0) {
                final List<KnoxAppInfo> rList = mKnoxAppAdapter
                        .getSelectedItemList();
                if (rList != null && rList.size() > 0) {
                    int size = rList.size();
                    int i;
                    // Marks each app already handed to disable or delete, so the failure check
                    // below counts only the rest.
                    boolean[] bEcmAppRemoved = new boolean[size];
                    for (i = 0; i < size; i++) {
                        bEcmAppRemoved[i] = false;
                    }
                    // The counter is set before any removal starts, so an early packageDeleted
                    // callback cannot reach zero too soon.
                    observer.setNumberOfShouldBeRemoved(size);

                    for (i = 0; i < size; i++) {
                        final KnoxAppInfo appInfo = rList.get(i);
                        final int personaId = appInfo.getPersonaId();
                        final String pkgName = appInfo.getPkgName();
                        try {
                            // Flag 2 disables the package for its own persona and counts at once;
                            // flag 3 deletes it for mCurrentUserId and counts when packageDeleted
                            // arrives.
                            if (!bEcmAppRemoved[i] && appInfo.removeableFlag == 2) {
                                KnoxLog.d(TAG, "disableFlag(" + i + "): " + appInfo.mPkgName
                                        + "/" + appInfo.activityName);
                                iPackageManager.setApplicationEnabledSetting(appInfo.mPkgName,
                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0, personaId,
                                        mContext.getPackageName());
                                Utils.removePackage(mContext, pkgName, personaId);
                                bEcmAppRemoved[i] = true;
                                observer.disableTheApp();
                            } else if (!bEcmAppRemoved[i] && appInfo.removeableFlag == 3) {
                                KnoxLog.d(TAG, "removableFlag(" + i + "): " + appInfo.mPkgName
                                        + "/" + appInfo.activityName);
                                iPackageManager.deletePackageAsUser(appInfo.mPkgName, PackageManager.VERSION_CODE_HIGHEST, observer,
                                        mCurrentUserId, 0);
                                Utils.removePackage(mContext, pkgName, personaId);
                                bEcmAppRemoved[i] = true;
                            }
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        // An app that failed before it was disabled or handed to delete still
                        // counts, so the wait below ends.
                        if (!bEcmAppRemoved[i]) {
                            observer.disableTheApp();
                        }
                    }
                    // The loop re-checks bFinished after every wake-up, and the wait releases the
                    // observer lock so binder callbacks can decrement meanwhile.
                    synchronized (observer) {
                        while (!observer.bFinished) {
                            try {
                                observer.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (observer.result
                                == PackageManager.DELETE_SUCCEEDED) {
                            KnoxLog.d(TAG, "Multiple apps were removed or"
                                    + " disabled successfully.");
                        }
                    }

                    // Cleared on the background thread, and again in onPostExecute.
                    mIsUninstall = false;
                }
            }
            return null;
        }

        /**
         * Reloads only while the adapter still reports a selection, then rebuilds it outside
         * selection mode or shows the empty state, restores the header, dismisses the dialog and
         * releases the orientation and screen locks.
         */
        @Override
        protected void onPostExecute(Void result) {
            int count = mKnoxAppAdapter.getSelectedItemCount();
            if (count > 0) {
                final List<KnoxAppInfo> rList = mKnoxAppAdapter
                        .getSelectedItemList();
                if (rList != null && rList.size() > 0) {
                    loadAppList();
                    setMoreLayoutBtnEnabling();
                }
            }
            // An empty result shows the empty text with the one-line folder height.
            if (listAppInfo.size() == 0) {
                mEmptyListText.setVisibility(View.VISIBLE);
                mGridMain.setVisibility(View.GONE);
                ViewGroup.LayoutParams lparam = mFolderArea.getLayoutParams();
                lparam.height = mShortcutUtil.getPixelbyDp(matrixLayoutInfos[4]);
                mFolderArea.setLayoutParams(lparam);
            } else {
                mKnoxAppAdapter = new KnoxFolderAppInfoAdapter(mKnoxFolderActivity, listAppInfo);
                mKnoxAppAdapter.setUninstallMode(false);
                mGridMain.setAdapter(mKnoxAppAdapter);
                mGridMain.setOnItemClickListener(mKnoxAppAdapter);
                addIconAdapter.setIconCount(listAppInfo.size(), maxGridXCount);
                mAddGrid.setNumColumns(maxGridXCount - 1);
                mAddGrid.setAdapter(addIconAdapter);
                mEmptyListText.setVisibility(View.GONE);
                mGridMain.setVisibility(View.VISIBLE);
                mGridMain.invalidate();
            }
            if (itemSelector != null) {
                itemSelector.setVisibility(View.GONE);
            }
            if (mCheckboxLayout != null) {
                mCheckboxLayout.setVisibility(View.GONE);
            }
            setFolderTitle(mCurrentPersonaId);
            showRemoveLayout(false);

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            mIsUninstall = false;
            if (isOrientationSupported) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Counts installable packages off the UI thread after a 300 ms pause, then shows
     * no_apps_available or opens AppChooserActivity for the container user. The
     * PackageInstallManager is created on first use and reused afterwards.
     */
    private class BackgroundTaskForAddApps extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private int listSize;

        public BackgroundTaskForAddApps(FolderContainer activity) {
            if (usingWhiteTheme == true) {
                dialog = new ProgressDialog(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light));
            } else {
                dialog = new ProgressDialog(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault));
            }
        }

        /**
         * Closes the menu and shows a non-cancelable progress dialog while orientation is locked
         * and the screen kept on.
         */
        protected void onPreExecute() {
            if (isOrientationSupported) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showMoreLayout(false);
            dialog.setMessage(getResources().getString(R.string.In_progress));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (pkgInstall == null) {
                pkgInstall = new PackageInstallManager(mContext, mPM, mCurrentUserId);
            }
            listSize = pkgInstall.getPackagesToInstall(true).size();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // The chooser opens in a new task with the user id so it can list packages for that
            // container.
            if (listSize == 0) {
                Toast.makeText(FolderContainer.this, R.string.no_apps_available, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(mContext, AppChooserActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("userid", mCurrentUserId);
                mContext.startActivity(intent);
            }
            if (isOrientationSupported) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Shared between BackgroundTask's thread and binder callbacks; bFinished and result are read
     * only while holding this object's lock in doInBackground.
     */
    private class PackageDeleteObserver extends IPackageDeleteObserver.Stub {

        boolean bFinished = false;
        int numberOfShouldBeRemoved;
        /**
         * Stays at the internal-error value until the count reaches zero, then becomes
         * DELETE_SUCCEEDED.
         */
        int result = PackageManager.DELETE_FAILED_INTERNAL_ERROR;

        /**
         * Called on a binder thread for each delete; both branches reach the same decrement, so
         * the return code only appears in the log.
         */
        public void packageDeleted(String pkgName, int retCode) throws RemoteException {
            KnoxLog.d(TAG, "packageDeleted: name=" + pkgName + ", status=" + retCode);
            if (retCode == PackageManager.DELETE_SUCCEEDED) {
                removeTheApp();
            } else {
                removeOrDisableTheApp();
            }
        }

        public void disableTheApp() {
            removeOrDisableTheApp();
        }

        private void removeTheApp() {
            removeOrDisableTheApp();
        }

        /**
         * Every removal or disable, whether it comes from packageDeleted on a binder thread or
         * from disableTheApp on the task thread, passes through this one synchronized counter. The
         * waiter is released only when the count reaches exactly zero. With 3 selected apps, the
         * third call sets bFinished and wakes doInBackground. A delete that fails counts as well.
         */
        private synchronized void removeOrDisableTheApp() {

            numberOfShouldBeRemoved--;
            if (numberOfShouldBeRemoved == 0) {
                bFinished = true;
                result = PackageManager.DELETE_SUCCEEDED;
                notifyAll();
            }
            KnoxLog.d(TAG, numberOfShouldBeRemoved + " apps are left to removed or disabled.");
        }

        /**
         * Synchronized like the decrement so the count is visible to binder threads; it must run
         * before the first removal starts.
         */
        public synchronized void setNumberOfShouldBeRemoved(int n) {
            numberOfShouldBeRemoved = n;
            KnoxLog.d(TAG, "numberOfShouldBeRemoved= " + n);
        }
    }

    /**
     * Finishes the folder when the container enters DELETING, ADMIN_LOCKED, ADMIN_LICENSE_LOCKED
     * or LICENSE_LOCKED, the same states onResume rejects, so changes while the folder is started
     * close it too.
     */
    private static class PersonaObserver extends AbstractPersonaObserver {

        private Activity folderContainerContext;

        /**
         * The context must be an Activity; the cast fails otherwise.
         */
        public PersonaObserver(final Context context, final int containerId, final int flags) {
            super(context, containerId, flags);
            folderContainerContext = (Activity) context;
        }

        public void onKeyGuardStateChanged(final boolean active) {
        }

        public void onStateChange(final PersonaState newState, final PersonaState prevState) {
            KnoxLog.d(TAG, " inside onstatechange ");
            if (newState.equals(PersonaState.DELETING)) {
                folderContainerContext.finish();
            } else if (newState.equals(PersonaState.ADMIN_LOCKED)
                    || newState.equals(PersonaState.ADMIN_LICENSE_LOCKED)
                    || newState.equals(PersonaState.LICENSE_LOCKED)) {
                folderContainerContext.finish();
            }
        }

        @Override
        public void onSessionExpired() {
        }
    }

    /**
     * At most one observer per user id, and only for a persona that exists; the map is keyed by
     * the boxed user id.
     */
    private void registerPersonaObserver(int userId) {
        if (mPM.exists(userId)) {
            Integer key = userId;
            PersonaObserver observer = mPersonaObservers.get(key);
            if (observer == null) {
                observer = new PersonaObserver(FolderContainer.this,
                        userId, 1);
                mPersonaObservers.put(key, observer);
            }
        }
    }

    /**
     * Removed from the map before unregistering, so registerPersonaObserver creates a new one on
     * the next start.
     */
    private void unregisterPersonaObserver(int userId) {
        Log.d(TAG,"unregisterPersonaObserver : personaId - "+userId);
        Integer key = userId;
        PersonaObserver observer = mPersonaObservers.get(key);
        if (null != observer) {
            mPersonaObservers.remove(key);
            observer.unregisterPersonaObserver();
        }
    }

    HashMap<Integer, PersonaObserver> mPersonaObservers = new HashMap<Integer, PersonaObserver>();

    /**
     * Saves at most one mode, in the order removal, add-to-personal, add-app; the selection modes
     * also store the selection onPause last kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.w(TAG, "onSaveInstanceState/mIsUninstall : " + mIsUninstall);
        if (mIsUninstall) {
            outState.putBoolean(IN_UNINSTALL_MODE, mIsUninstall);
            outState.putParcelableList("list_selected_app_info", mListSelectedAppInfo);
        } else if (mIsAddToPersonal) {
            outState.putBoolean(IN_ADD_TO_PERSONAL_MODE, mIsAddToPersonal);
            outState.putParcelableList("list_selected_app_info", mListSelectedAppInfo);
        } else if (mAddApp) {
            Log.i(TAG, "---- onSaveInstanceState Tomas mAddApp: " + mAddApp);
            outState.putBoolean(IN_ADDAPP_MODE, mAddApp);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Shows a custom toast with the view's content description, placed top-left at the view's
     * window position moved left by length times 2 times (12 minus offset_sub) pixels; 4
     * characters with offset_sub 2 move it 80 px left. It shows only while mEntered is set, which
     * is then cleared.
     */
    private void showContentDescription(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int x = location[0];
        int y = location[1];
        String str = view.getContentDescription().toString();
        mToast = Toast.makeText(mContext, str, Toast.LENGTH_SHORT);

        final LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.tw_transient_notification, null);
        mToast.setView(mView);

        TextView mTextView = (TextView) mView.findViewById(R.id.message);
        mTextView.setText(str);
        mTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        int offsetSub = getResources().getInteger(R.integer.offset_sub);
        mToast.setGravity(Gravity.TOP | Gravity.LEFT,
                x - str.length() * 2 * (12 - offsetSub), y);
        if (mEntered) {
            mToast.show();
        }
        mEntered = false;
    }

    private void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * Writes a new shortcut row whose order is the item's position and whose icon is stored as a
     * bitmap; the returned row id becomes the item's mDbId.
     */
    private long insertAppInfo(KnoxAppInfo aInfo) {

        ShortCutModel scModel = new ShortCutModel();
        scModel.personaId = aInfo.mPersonaId;
        scModel.packageName = aInfo.mPkgName;
        scModel.shortcutName = aInfo.activityName;
        scModel.order = aInfo.position;
        scModel.icon = mShortcutUtil.drawableToBitmap(aInfo.mIcon);
        scModel.badgeCount = aInfo.mBadgeCount;
        scModel.appName = aInfo.mName;

        return mDbHelper.createShortcut(scModel);
    }

    /**
     * Writes the same fields as insertAppInfo except order, which is left unset here.
     */
    private void modifyAppInfo(KnoxAppInfo aInfo) {

        ShortCutModel scModel = new ShortCutModel();
        scModel.personaId = aInfo.mPersonaId;
        scModel.packageName = aInfo.mPkgName;
        scModel.shortcutName = aInfo.activityName;
        scModel.icon = mShortcutUtil.drawableToBitmap(aInfo.mIcon);
        scModel.badgeCount = aInfo.mBadgeCount;
        scModel.appName = aInfo.mName;

        mDbHelper.modifyShortcut(scModel);
    }

    /**
     * Appends every stored shortcut for mCurrentUserId to listAppInfo in cursor order, numbering
     * positions from the current size. With isValid false, rows lacking a name or icon are deleted
     * instead of added. Any exception ends the scan, keeping the entries added so far; the cursor
     * is always closed and the method returns listAppInfo itself.
     */
    private List<KnoxAppInfo> getAppInfoFromDb(boolean isValid) {
        Cursor c = null;

        try {
            c = mDbHelper.fetchAllShortcuts(mCurrentUserId);

            if (isValid) {
                while (c.moveToNext()) {
                    ShortCutModel m = mDbHelper.getShortcutInfo(c);
                    Drawable icon = null;
                    ApplicationInfo s_appInfo = iPackageManager.getApplicationInfo(m.packageName,
                            PackageManager.GET_META_DATA, mCurrentUserId);
                    PackageManager pm = mContext.getPackageManager();

                    // Icons come from the stored bitmap, except for com.android.calendar, whose
                    // icon is loaded live and badged, or stays null when the app is missing.
                    if (0 != "com.android.calendar".compareTo(m.packageName)) {
                        icon = new BitmapDrawable(getResources(), m.icon);
                    } else {
                        if (s_appInfo != null) {
                            icon = mShortcutUtil.getBadgedIcon(s_appInfo.loadIcon(pm), mCurrentUserHandle);
                        }
                    }
                    KnoxAppInfo appInfo = new KnoxAppInfo(icon, m.appName, m.packageName,
                            m.personaId, m._id, m.uri, m.badgeCount);
                    appInfo.position = listAppInfo.size();
                    appInfo.activityName = m.shortcutName;
                    listAppInfo.add(appInfo);
                    KnoxLog.i(TAG, appInfo.mPersonaId +
                            " listAppInfoFromDB(true): " + appInfo.mDbId + " " +
                            appInfo.mName + " " + appInfo.position);
                }
            } else {
                while (c.moveToNext()) {
                    ShortCutModel m = mDbHelper.getShortcutInfo(c);
                    Drawable icon = null;

                    ApplicationInfo s_appInfo = iPackageManager.getApplicationInfo(m.packageName,
                            PackageManager.GET_META_DATA, mCurrentUserId);
                    PackageManager pm = mContext.getPackageManager();
                    if (0 != "com.android.calendar".compareTo(m.packageName)) {
                        icon = new BitmapDrawable(getResources(), m.icon);
                    } else {
                        if (s_appInfo != null) {
                            icon = mShortcutUtil.getBadgedIcon(s_appInfo.loadIcon(pm), mCurrentUserHandle);
                        }
                    }
                    KnoxAppInfo appInfo = new KnoxAppInfo(icon, m.appName,
                            m.packageName, m.personaId, m._id, m.uri, m.badgeCount);
                    appInfo.position = listAppInfo.size();
                    appInfo.activityName = m.shortcutName;
                    if (appInfo.mName == null || appInfo.mIcon == null) {
                        mDbHelper.deleteShortcut(appInfo.mPersonaId, appInfo.mDbId);
                    } else {
                        listAppInfo.add(appInfo);
                        KnoxLog.i(TAG, appInfo.mPersonaId +
                                " listAppInfoFromDB(false): " +
                                appInfo.mDbId + " " + appInfo.mName + " " + appInfo.position);
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "getAppInfoFromDb Exception: " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return listAppInfo;
    }

    /**
     * Rebuilds against the launcher activities. It starts from the database rows, skips hidden
     * packages and, when browsers are not allowed, browser packages; a row with the same package
     * and activity is refreshed with a new badged icon, and a new activity is inserted. Rows
     * matching no activity are deleted, then the list is sorted by position and renumbered.
     */
    private void getAppInfoFromPackageManager() {

        PackageManager pm = mContext.getPackageManager();
        String appName;

        try {
            listAppInfo = getAppInfoFromDb(true);
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> containerApps = iPackageManager.queryIntentActivities(launcherIntent, null,
                    0, mCurrentUserId).getList();
            int count = containerApps.size();
            int order = 0;

            // Browser permission is read per user through the binder policy interface; false hides
            // every defaultHideBrowserPkg entry.
            boolean isAllowedBrowser = mDevicePolicyManager.getAllowBrowser(null, mCurrentUserId);
            String key = Integer.toString(mCurrentUserId);
            boolean isFirstLaunch = Utils.loadPreference(mContext, "FOLDER_FIRST_LAUNCH", key,
                    true);
            Log.i(TAG, "loadPref key/isFirstLaunch:" + " " + key + isFirstLaunch);

            for (int appIndex = 0; appIndex < count; appIndex++) {
                ResolveInfo rInfo = containerApps.get(appIndex);
                appName = rInfo.loadLabel(pm).toString();
                String pkgName = rInfo.activityInfo.packageName;
                boolean hiddenApp = false;

                for (String hPkg : KnoxSettingsConfig.defaultHiddenPkg) {
                    if (pkgName.equals(hPkg)) {
                        hiddenApp = true;
                        break;
                    }
                }
                if (hiddenApp) continue;

                if (!isAllowedBrowser) {
                    boolean findBrowser = false;
                    for (String gPkg : KnoxSettingsConfig.defaultHideBrowserPkg) {
                        if (pkgName.compareTo(gPkg) == 0) {
                            findBrowser = true;
                            break;
                        }
                    }
                    if (findBrowser) continue;
                }
                // New entries start with database id 0 and badge count -1 until matched or
                // inserted below.
                KnoxAppInfo appInfo = new KnoxAppInfo(null, appName, pkgName, mCurrentUserId, 0, null, -1);
                appInfo.activityName = rInfo.activityInfo.name;

                KnoxLog.i(TAG, "order: " + order);
                int p = 0;
                for (p = 0; p < listAppInfo.size(); p++) {
                    KnoxAppInfo kInfo = listAppInfo.get(p);
                    if (kInfo.mPkgName.equals(pkgName) &&
                            kInfo.activityName.equals(appInfo.activityName)) {
                        // On first launch the database order is set to order, which counts only
                        // activities not skipped above, so the third shown activity gets order 2.
                        if (isFirstLaunch) {
                            ShortCutModel mModel = new ShortCutModel();
                            mModel._id = (int) kInfo.mDbId;
                            mModel.personaId = mCurrentUserId;
                            mDbHelper.updateShortCutOrder(mModel, order);
                            appInfo.position = order;
                            KnoxLog.i(TAG, mCurrentUserId + " updateShortCutOrder: " +
                                    mModel._id + " " + appName + " " + order);
                        }
                        appInfo.mDbId = kInfo.mDbId;
                        appInfo.mBadgeCount = kInfo.mBadgeCount;
                        appInfo.setIcon(mShortcutUtil.getBadgedIcon(rInfo, mCurrentUserHandle));
                        appInfo.isContained = true;
                        modifyAppInfo(appInfo);
                        listAppInfo.set(p, appInfo);
                        KnoxLog.i(TAG, mCurrentUserId + " modifyAppInfoListFromPkg: " +
                                appInfo.mDbId + " " + appName + " " + kInfo.position);
                        break;
                    }
                }
                // p equal to the size means the search loop found no stored row for this activity.
                if (p == listAppInfo.size()) {
                    appInfo.setIcon(mShortcutUtil.getBadgedIcon(rInfo, mCurrentUserHandle));
                    // On first launch a new app takes the launcher order; later launches append it
                    // after every existing entry.
                    if (isFirstLaunch) {
                        appInfo.position = order;
                    } else {
                        appInfo.position = listAppInfo.size();
                    }
                    appInfo.isContained = true;
                    appInfo.mDbId = insertAppInfo(appInfo);
                    listAppInfo.add(appInfo);
                    KnoxLog.i(TAG, mCurrentUserId + " insertAppInfoListFromPkg: " +
                            appInfo.mDbId + " " + appName + " " + appInfo.position);
                }
                order++;
            }

            Utils.savePreference(mContext, "FOLDER_FIRST_LAUNCH", key, false);
            Log.i(TAG, "savePref key/isFirstLaunch:" + " " + key +
                    Utils.loadPreference(mContext, "FOLDER_FIRST_LAUNCH", key, true));

            // Entries without a matching launcher activity are removed from the list and the
            // database; decrementing listIndex re-checks the item that moved into the freed index.
            for (int listIndex = 0; listIndex < listAppInfo.size(); listIndex++) {
                KnoxAppInfo kInfo = listAppInfo.get(listIndex);
                if (!kInfo.isContained) {
                    listAppInfo.remove(listIndex);
                    mDbHelper.deleteShortcut(kInfo.mPersonaId, kInfo.mDbId);
                    listIndex--;
                }
            }
            // Sorting by position and renumbering keeps positions contiguous, so positions 0, 2
            // and 5 become 0, 1 and 2.
            Collections.sort(listAppInfo, new Comparator<KnoxAppInfo>() {
                @Override
                public int compare(KnoxAppInfo k1, KnoxAppInfo k2) {
                    return Integer.compare(k1.position, k2.position);
                }
            });
            for (int i = 0; i < listAppInfo.size(); i++) {
                listAppInfo.get(i).position = i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets removeableFlag for every listed app and marks apps that may go to the personal side. In
     * removal or add-to-personal mode listAppInfo is replaced by the matching subset, whose
     * positions keep their full-list values. Any exception ends the pass and keeps the full list.
     */
    private void checkAppFlag() {
        existRemoveableApp = false;
        existAddibleApp = false;
        boolean default_app = false;
        List<KnoxAppInfo> removableList = new ArrayList<KnoxAppInfo>();
        List<KnoxAppInfo> addibleList = new ArrayList<KnoxAppInfo>();
        try {
            for (int j = 0; j < listAppInfo.size(); j++) {
                KnoxAppInfo pmAppInfo = listAppInfo.get(j);
                ApplicationInfo appInfo = iPackageManager.getApplicationInfo(pmAppInfo.mPkgName,
                        PackageManager.GET_META_DATA, mCurrentUserId);

                boolean isMdmPackage = false;
                for (String gPkg : KnoxSettingsConfig.mdmPackages) {
                    if (pmAppInfo.mPkgName.compareTo(gPkg) == 0) {
                        isMdmPackage = true;
                        break;
                    }
                }

                // addibleFlag 4 marks an app that isPossibleAddToPersonal accepts, and such apps
                // form the add-to-personal subset.
                if (PersonaManager.isPossibleAddToPersonal(pmAppInfo.mPkgName)) {
                    pmAppInfo.addibleFlag = 4;
                    existAddibleApp = true;
                    addibleList.add(pmAppInfo);
                }
                // Flag 1, never removed by BackgroundTask, goes to the container agent, to
                // preloaded system apps, and to user apps whose uninstall is blocked by policy, an
                // active device admin or the mdmPackages list.
                if (pmAppInfo.mPkgName.compareTo("com.sec.knox.containeragent2") == 0) {
                    pmAppInfo.removeableFlag = 1;
                    default_app = true;
                } else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM ||
                        (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) ==
                                ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
                    // System and updated system apps not in defaultPreloadedApps get flag 2, which
                    // BackgroundTask disables instead of deleting.
                    boolean isSetValue = false;
                    for (String gPkg : KnoxSettingsConfig.defaultPreloadedApps) {
                        if (pmAppInfo.mPkgName.compareTo(gPkg) == 0) {
                            pmAppInfo.removeableFlag = 1;
                            isSetValue = true;
                            default_app = true;
                            break;
                        }
                    }
                    if (!isSetValue) {
                        // system app: can only be disabled
                        pmAppInfo.removeableFlag = 2;
                        existRemoveableApp = true;
                    }
                } else {

                    // Other user apps get flag 3, which BackgroundTask deletes, when the container
                    // policy allows uninstalling them.
                    ApplicationPolicy appPolicy = EnterpriseKnoxManager.getInstance()
                            .getKnoxContainerManager(mContext, mCurrentUserId).getApplicationPolicy();
                    if (appPolicy.getApplicationUninstallationEnabled(pmAppInfo.mPkgName)
                            && !mDPM.packageHasActiveAdmins(pmAppInfo.mPkgName) && !isMdmPackage) {
                        // user app: can be uninstalled
                        pmAppInfo.removeableFlag = 3;
                        existRemoveableApp = true;
                    } else {
                        pmAppInfo.removeableFlag = 1;
                        default_app = true;
                    }
                }
                // Only flags 2 and 3 enter the removal subset; default_app is reset for the next
                // app.
                if (!default_app) {
                    removableList.add(pmAppInfo);
                }
                default_app = false;
            }
            if (mIsUninstall) {
                listAppInfo = removableList;
            } else if (mIsAddToPersonal) {
                listAppInfo = addibleList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one LAUNCH_PERSONA_SHORTCUT broadcast to the container user holding a createShortcut
     * bundle for each selected app (persona, package, component built from the activity name, and
     * label) in sclist; the outer bundle carries the user id under personalId.
     */
    private void addToPersonal() {

        final String PERSONA_SHORTCUT = "com.samsung.intent.action.LAUNCH_PERSONA_SHORTCUT";
        List<KnoxAppInfo> kList = mKnoxAppAdapter.getSelectedItemList();
        List<Bundle> bList = new ArrayList<Bundle>();
        for (int i = 0; i < kList.size(); i++) {
            KnoxAppInfo kInfo = kList.get(i);

            Bundle b = new Bundle();
            b.putInt("personaId", kInfo.mPersonaId);
            b.putString("package", kInfo.mPkgName);
            b.putString("commandType", "createShortcut");
            b.putParcelable("component", new ComponentName(kInfo.mPkgName, kInfo.activityName));
            b.putString("label", kInfo.mName);

            bList.add(b);
        }

        Intent intent = new Intent(PERSONA_SHORTCUT);
        intent.setData(Uri.parse("persona_shortcut://"));
        Bundle bundle = new Bundle();
        bundle.putInt("personalId", mCurrentUserId);
        bundle.putParcelableList("sclist", bList);
        bundle.putString("commandType", "createShortcut");
        intent.putExtras(bundle);
        mContext.sendBroadcastAsUser(intent, new UserHandle(mCurrentUserId));
    }

    /**
     * Reads the badge provider for the user, skipping shortcutsms packages. When
     * checkDuplicatedShortcut returns -1 the stored badge count is updated; otherwise, if
     * Utils.isVerifiedByComp accepts the row, a shortcut is created for each launcher activity
     * whose class equals the badge row's class, appended at the current count. One ShortCutModel
     * is reused, so fields from earlier rows remain unless overwritten.
     */
    private void setBadgeCount(int userId) {
        final String BADGE_URI_AS_USER = "content://" + Integer.toString(userId) + "@com.sec.badge/apps";
        Cursor cursor = null;
        ShortCutModel scModel = new ShortCutModel();

        try {
            String pkgName, clsName;
            int bCount;

            cursor = mContext.getContentResolver().query(Uri.parse(BADGE_URI_AS_USER),
                    new String[]{"package", "class", "badgecount"}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                pkgName = cursor.getString(cursor.getColumnIndex("package"));
                clsName = cursor.getString(cursor.getColumnIndex("class"));
                bCount = cursor.getInt(cursor.getColumnIndex("badgecount"));
                if (pkgName.contains("com.sec.knox.shortcutsms")) continue;

                KnoxLog.i(TAG, "setBadgeCount: " + userId + " / " + pkgName + " / "
                        + clsName + " / " + bCount);

                scModel.personaId = userId;
                scModel.packageName = pkgName;
                scModel.shortcutName = clsName;
                scModel.badgeCount = bCount;

                // The -1 result selects the update branch; any other value leads to creating new
                // shortcut rows.
                long bResult = mDbHelper.checkDuplicatedShortcut(scModel);
                if (bResult != -1) {
                    if (Utils.isVerifiedByComp(scModel.packageName, scModel.shortcutName, scModel.personaId)) {
                        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        launcherIntent.setPackage(scModel.packageName);
                        List<ResolveInfo> containerApps = iPackageManager.queryIntentActivities(launcherIntent, null,
                                0, userId).getList();

                        for (ResolveInfo rInfo : containerApps) {
                            String launcherClassName = rInfo.activityInfo.name;

                            if (scModel.shortcutName.equals(launcherClassName)) {

                                // Each created shortcut goes at the end, with order equal to the
                                // number of rows already stored for the user.
                                scModel.order = mDbHelper.getShortcutCount(userId);
                                scModel.icon = mShortcutUtil.drawableToBitmap(
                                        mShortcutUtil.getBadgedIcon(rInfo, new UserHandle(userId)));
                                scModel.appName = rInfo.loadLabel(mContext.getPackageManager()).toString();
                                mDbHelper.createShortcut(scModel);
                                KnoxLog.i(TAG, "doUpdateBadgeCount createShortcut end");
                            } else {
                                KnoxLog.i(TAG, "Launchable class name and badge provider class name are different. Ignore.");
                            }
                        }
                    }
                } else {
                    mDbHelper.updateBadgeCount(scModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
