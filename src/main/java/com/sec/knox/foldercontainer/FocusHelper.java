/*
 * Provides one shared key listener for the add and remove select-all checkboxes, which moves focus
 * right onto the Done button. The button is looked up from an ancestor reached by climbing a fixed
 * number of parents: two for add_checkbox and four for remove_checkbox. It therefore depends on
 * the nesting of those layouts.
 */
package com.sec.knox.foldercontainer;

import android.view.KeyEvent;
import android.view.View;

public class FocusHelper {

    public static final View.OnKeyListener CHECKBOX_ALL_KEY_LISTENER = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return handleCheckAllKeyEvent(v, keyCode, event);
        }
    };

    private static boolean handleCheckAllKeyEvent(final View v, int keyCode, KeyEvent event) {
        boolean isHandled = false;
        // Focus moves on key-down, not on ACTION_UP.
        boolean isNotActionUp = true;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            isNotActionUp = false;
        }
        View parentView = null;
        // Any other view id leaves parentView null, so no focus moves.
        if (v.getId() == R.id.add_checkbox) {
            parentView = (View) v.getParent().getParent();
        } else if (v.getId() == R.id.remove_checkbox) {
            parentView = (View) v.getParent().getParent().getParent().getParent();
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isNotActionUp && parentView != null) {
                    if (parentView.findViewById(R.id.knox_app_list_btn_done).getVisibility() == View.VISIBLE) {
                        parentView.findViewById(R.id.knox_app_list_btn_done).requestFocus();
                    }
                }
                // DPAD_RIGHT is consumed on both key-down and key-up, even when Done is hidden, so
                // default focus search does not run. Every other key returns false.
                isHandled = true;
                break;
        }
        return isHandled;
    }
}
