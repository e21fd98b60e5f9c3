/*
 * Stand-in for the platform's cross-user file service (android.os.RCPManager, service "rcp"). It
 * really copies the file; a device path /data/data/PKG/... maps onto the host's data folders, this
 * app's own package onto its own data folder.
 */
package android.os;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class RCPManager {
    private static final String DATA = "/data/data/";
    private final Context mContext;

    public RCPManager(Context context) {
        mContext = context;
    }

    /** The host file that stands for a device path under /data/data/. */
    public File hostFile(String devicePath) {
        String rest = devicePath.substring(DATA.length());
        int slash = rest.indexOf('/');
        String pkg = rest.substring(0, slash);
        File dataDir = mContext.getDataDir();
        File root = pkg.equals(mContext.getPackageName()) ? dataDir : new File(dataDir.getParentFile(), pkg);
        return new File(root, rest.substring(slash + 1));
    }

    /**
     * srcUser and dstUser are ignored; both paths resolve in the host's data folders.
     */
    public int copyFile(int srcUser, String srcPath, int dstUser, String dstPath) throws RemoteException {
        File src = hostFile(srcPath);
        File dst = hostFile(dstPath);
        if (!src.isFile()) {
            return -1;
        }
        try {
            dst.getParentFile().mkdirs();
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            return -2;
        }
    }
}
