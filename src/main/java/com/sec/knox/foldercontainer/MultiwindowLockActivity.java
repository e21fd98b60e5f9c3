/*
 * Shows a lock placeholder in a multi-window pane for a container app: it draws the app's badged
 * icon, unless kiosk mode is on, and a tap asks the persona service to show that user's keyguard.
 * The user id comes from the userid extra and is -1 when the extra is missing. The activity
 * finishes itself when the container is ACTIVE on resume, when the observer sees the same
 * container go from LOCKED to ACTIVE while the pane is not minimized, when multi-window mode ends,
 * or when the user leaves; back presses are ignored.
 */
package com.sec.knox.foldercontainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.AbstractPersonaObserver;
import android.content.pm.PackageManager;
import android.content.pm.PersonaState;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

public class MultiwindowLockActivity extends Activity {
    public static Activity mActivity = null;
    private PersonaManager mPersona = null;
    /**
     * Replaced in onCreate by the userid extra, or -1 when it is absent; -1 turns off both the
     * keyguard tap and the observer.
     */
    private int mUserId = UserHandle.USER_OWNER;
    private PersonaObserver mObserver = null;
    private SMultiWindowActivity mMultiWindowActivity = null;
    private boolean isKioskenabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPersona = (PersonaManager) getSystemService("persona");
        /* Get intent request */
        Intent i = getIntent();
        isKioskenabled = PersonaManager.isKioskModeEnabled(this);
        if (i != null) {
            mUserId = i.getIntExtra("userid", -1);
        }
        // Kiosk mode skips the content view entirely, but the multi-window listener and the
        // observer are still set up.
        if(!isKioskenabled) {
            setContentView(R.layout.multiwindow_lock);
            ImageView knoxlogo = (ImageView)this.findViewById(R.id.knox_img_logo);
            ImageView divider = (ImageView)this.findViewById(R.id.divider);
            ImageView pkgIcon = (ImageView)this.findViewById(R.id.backgroud_process);

            // setImageAlpha takes 0 to 255, so 102 draws the logo and divider at 40% opacity.
            knoxlogo.setImageAlpha(102);
            divider.setImageAlpha(102);

            String pkgName = i.getStringExtra("pkgName");

            if (pkgName != null) {
                try {
                    // The package context is created for the container user, so the icon comes
                    // from that user's installed copy; a missing package is only printed, and the
                    // icon view stays as laid out.
                    final Context ctx = getApplicationContext().createPackageContextAsUser(pkgName, 0, new UserHandle(mUserId));
                    Drawable appIcon = ctx.getApplicationInfo().loadIcon(getPackageManager());
                    pkgIcon.setImageDrawable(mPersona.getCustomBadgedIconifRequired(this, appIcon, "multiwindow", new UserHandle(mUserId), 3));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            RelativeLayout mwLockScreen = (RelativeLayout)this.findViewById(R.id.multiwindow_lock_screen);
            mwLockScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Guards the -1 id left by a missing extra.
                    if (mUserId != -1) {
                        mPersona.showKeyguard(mUserId, 1);
                    }
                }
            });
        }
        mMultiWindowActivity = new SMultiWindowActivity(this);
        if (mUserId != -1) {
            // The observer exists only for a real user id, so with -1 only the onResume check and
            // multi-window exit close the screen.
            mObserver = new PersonaObserver(this, mUserId, 1);
        }

        mMultiWindowActivity.setStateChangeListener(new SMultiWindowActivity.StateChangeListener() {

            @Override
            public void onZoneChanged(int newZone) {
            }

            @Override
            public void onSizeChanged(Rect newRect) {
            }

            @Override
            public void onModeChanged(boolean newMode) {
                // Leaving multi-window mode closes the placeholder.
                if (newMode == false) { // exit multiWindow mode
                    finish();
                }
            }
        });
    }

    // Disabling onBackPressed() to prevent users from using back button here
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onResume () {
        super.onResume();
        // Covers a container unlocked while this screen was in the background.
        if(mPersona.getStateManager(mUserId).inState(PersonaState.ACTIVE)) {
            finish();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Pressing home or switching away closes the placeholder instead of leaving it behind.
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return true;
    }

    private class PersonaObserver extends AbstractPersonaObserver {

        public PersonaObserver(Context context, int containerId, int flags) {
            super(context, containerId, flags);
        }

        @Override
        public void onKeyGuardStateChanged(boolean isShowing) {
        }

        @Override
        public void onStateChange(PersonaState newState, PersonaState previousState) {
            // Only a LOCKED-to-ACTIVE change for this activity's own container closes the screen,
            // and only when the pane is not minimized; a minimized pane is left for the onResume
            // check.
            if (previousState.equals(PersonaState.LOCKED) && newState.equals(PersonaState.ACTIVE)) {
                if (mUserId == this.containerId) {
                    if (!mMultiWindowActivity.isMinimized()) {
                        finish();
                    }
                }
            }
        }

        @Override
        public void onSessionExpired() {
        }
    }
}
