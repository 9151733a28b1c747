/*
 * Serves the app's files to other apps as a read-only content provider. buildContentUri and
 * buildAbsoluteUri create the content Uris. resolveSharedFile maps a Uri back to a canonical file,
 * and openFile and query both depend on it to reject anything outside the app's storage roots.
 * getType picks a MIME type from the file extension. Insert, delete and update change nothing.
 * onCreate also registers activity lifecycle tracking once per process and starts a background
 * load.
 */
package cc.mibevo.dashforge;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppForeground;
import unnamed.AppLifecycleTracker;
import unnamed.DashForgeUtils;
import unnamed.PlusUpgrade;

// Read-only provider that hands this app's own files to other apps.
public class CaptureProvider extends ContentProvider {

    @Override
    public final boolean onCreate() {
        try {
            Context c = this.getContext();
            // The static flag is set before registering, so the callbacks are added at most once.
            // This only happens when the application context is an Application; any failure is
            // swallowed.
            if (!AppForeground.callbacksRegistered) {
                Context app = c.getApplicationContext();
                if (app instanceof Application) {
                    AppForeground.callbacksRegistered = true;
                    ((Application) app).registerActivityLifecycleCallbacks(new AppLifecycleTracker());
                }
            }
        } catch (Throwable t) {}
        try {
            PlusUpgrade.loadRevokedAsync(getContext());
        } catch (Throwable e) {
        }
        return true;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored; files are always opened read-only. A rejected Uri
        // surfaces as FileNotFoundException.
        return ParcelFileDescriptor.open(resolveSharedFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Share Uri for a file relative to the external files dir: ".../<folder>/<name>". */
    public static Uri buildContentUri(String folder, String name) {
        return Uri.parse("content://cc.mibevo.dashforge.files/" + folder + "/" + name);
    }

    /** Share Uri for a file addressed by its absolute path (".../abs/sdcard/...").
     *  resolveSharedFile still keeps the file inside one of the app's storage roots. */
    public static Uri buildAbsoluteUri(File f) {
        Uri.Builder b = new Uri.Builder().scheme("content").authority("cc.mibevo.dashforge.files").appendPath("abs");
        for (String seg : f.getAbsolutePath().split("/"))
            if (seg.length() > 0) b.appendPath(seg);
        return b.build();
    }

    /** Resolves a sharable Uri to a file, accepting only paths under one of the app's storage
     *  roots. "/abs/<abspath>" is an absolute path; other paths are relative to the external files dir. */
    public final File resolveSharedFile(Uri uri) throws FileNotFoundException {
        List<String> segs = uri.getPathSegments();
        List<File> probe = new ArrayList<>();
        File f;
        if (!segs.isEmpty() && "abs".equals(segs.get(0))) {
            StringBuilder sb = new StringBuilder();
            // Each segment after "abs" is re-joined behind a '/', rebuilding the absolute path.
            for (int i = 1; i < segs.size(); i++) sb.append('/').append(segs.get(i));
            f = new File(sb.toString());
        } else {
            f = getContext().getExternalFilesDir(null);
            for (String seg : segs) f = new File(f, seg);
        }
        File c;
        // Canonicalising resolves ".." and symbolic links before the prefix check below.
        try { c = f.getCanonicalFile(); } catch (IOException e) { throw new FileNotFoundException("not shareable"); }
        try { probe.add(getContext().getExternalFilesDir(null)); } catch (Throwable t) {}
        try { File[] roots = DashForgeUtils.getFolderCandidates();
            // At most the first five folder candidates are probed. An exception stops adding
            // further roots but keeps those already added.
            for (int i = 0; i < 5; i++) probe.add(roots[i]); } catch (Throwable t) {}
        for (File root : probe.toArray(new File[probe.size()])) {
            if (root == null) continue;
            boolean inside;
            // Appending the separator stops a sibling from matching. Example: root /a/files does
            // not admit /a/files2/x, and the root folder itself is also rejected.
            try { String rp = root.getCanonicalPath(); inside = c.getPath().startsWith(rp + File.separator); }
            catch (IOException e) { inside = false; }
            if (inside) return c;
        }
        throw new FileNotFoundException("not shareable");
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor always has the display-name and size columns and ignores the projection. A
        // rejected Uri yields an empty cursor instead of an error.
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File f = resolveSharedFile(uri);
            c.addRow(new Object[]{f.getName(), f.length()});
        } catch (FileNotFoundException e) {
            // no row
        }
        return c;
    }

    @Override
    public final String getType(Uri uri) {
        // Type is chosen by suffix only; a Uri with no last segment, or an unknown suffix, is
        // treated as plain text.
        String p = uri.getLastPathSegment();
        if (p == null) return "text/plain";
        if (p.endsWith(".csv")) return "text/csv";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".zip")) return "application/zip";
        if (p.endsWith(".mst") || p.endsWith(".mst.txt")) return "application/octet-stream";
        return "text/plain";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        // The provider never stores anything; insert returns null, and delete and update below
        // report 0 rows.
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
