/*
 * Host stand-in for the platform's badge provider, content://USER@com.sec.badge/apps with the
 * columns package, class and badgecount, over the rows the host was given.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BadgeProvider extends ContentProvider {
    private final Map<String, List<Object[]>> mRows = new HashMap<String, List<Object[]>>();

    public void setBadge(int user, String packageName, String className, int count) {
        String key = Integer.toString(user);
        if (!mRows.containsKey(key)) {
            mRows.put(key, new ArrayList<Object[]>());
        }
        mRows.get(key).add(new Object[] {packageName, className, count});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"package", "class", "badgecount"});
        String authority = uri.getAuthority();
        List<Object[]> rows = mRows.get(authority.substring(0, authority.indexOf('@')));
        if (rows != null) {
            for (Object[] row : rows) cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
