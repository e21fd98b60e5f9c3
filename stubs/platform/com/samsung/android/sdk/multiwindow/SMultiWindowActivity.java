/*
 * Stand-in for the multi-window SDK's activity helper (com.samsung.android.sdk.multiwindow). It
 * keeps the listener so that the host can tell the activity that it left multi-window mode or was
 * minimized.
 */
package com.samsung.android.sdk.multiwindow;

import android.app.Activity;
import android.graphics.Rect;

import java.util.WeakHashMap;

public class SMultiWindowActivity {
    private static final WeakHashMap<Activity, SMultiWindowActivity> sHelpers = new WeakHashMap<Activity, SMultiWindowActivity>();
    private StateChangeListener mListener;
    private boolean mMinimized;

    public interface StateChangeListener {
        void onZoneChanged(int newZone);

        void onSizeChanged(Rect newRect);

        void onModeChanged(boolean newMode);
    }

    public SMultiWindowActivity(Activity activity) {
        sHelpers.put(activity, this);
    }

    /** Host side: the helper that the activity made. */
    public static SMultiWindowActivity of(Activity activity) {
        return sHelpers.get(activity);
    }

    public void setStateChangeListener(StateChangeListener listener) {
        mListener = listener;
    }

    public StateChangeListener getStateChangeListener() {
        return mListener;
    }

    public void setMinimized(boolean minimized) {
        mMinimized = minimized;
    }

    public boolean isMinimized() {
        return mMinimized;
    }
}
