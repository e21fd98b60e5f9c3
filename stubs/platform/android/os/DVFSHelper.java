/* Stand-in for the platform's CPU-boost device (android.os.DVFSHelper): it only records what it was asked. */
package android.os;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DVFSHelper {
    public final List<String> requests = new ArrayList<String>();

    public DVFSHelper(Context context, int type) {
    }

    public DVFSHelper(Context context, String name, int type, long option) {
    }

    public int[] getSupportedCPUCoreNum() {
        // A fixed list here; the platform's list depends on the device.
        return new int[] {4, 2, 1};
    }

    public void addExtraOption(String name, int value) {
        requests.add(name + "=" + value);
    }

    public void acquire(String tag) {
        requests.add("acquire " + tag);
    }

    public void release() {
        requests.add("release");
    }

    public void onAppLaunchEvent(Context context, String className) {
        requests.add("launch " + className);
    }
}
