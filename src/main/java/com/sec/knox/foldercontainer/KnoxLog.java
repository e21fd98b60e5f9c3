package com.sec.knox.foldercontainer;

import android.util.Log;

/**
 * The app's log, tagged the same way as android.util.Log.
 */
public class KnoxLog {

    /**
     * Every level goes straight to android.util.Log with the same tag and message, adding nothing.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
