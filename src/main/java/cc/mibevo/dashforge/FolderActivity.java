/*
 * Runs the system folder-tree picker for one storage key passed in the launching intent, then
 * keeps the returned tree as a persistable grant stored under that key in the "storage_grants"
 * preferences. onCreate opens the picker once, and onActivityResult takes the grant, swaps it into
 * preferences, releases any replaced grant and starts a background thread. For the "home" key the
 * stored grant is provisional: it is kept only if findDashForgeFolder then finds a folder,
 * otherwise the previous value is restored. Every result path ends in finish().
 */
package cc.mibevo.dashforge;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.Toast;

import unnamed.BackgroundTask8;
import unnamed.DashForgeUtils;
import unnamed.DiagnosticLog;
import unnamed.TuneUtil;

/**
 * Activity that hosts the system folder picker for one storage grant.
 */
public class FolderActivity extends Activity {

    /**
     * Preferences key for the grant, read from the "key" extra; a null key ends the activity
     * before any picker opens.
     */
    public String folderKey;

    public static void launch(Context context, String key) {
        Intent intent = new Intent(context, FolderActivity.class).putExtra("key", key);
        // A context that is not an Activity has no task of its own, so the platform requires
        // NEW_TASK to start an activity from it.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DiagnosticLog.init(getApplicationContext());
        folderKey = getIntent().getStringExtra("key");
        if (folderKey == null) {
            finish();
            return;
        }
        // When the activity is recreated, the picker from the first onCreate is still pending and
        // its result comes back here; launching again would stack a second picker.
        if (savedInstanceState != null) return; // picker survived; wait for it

        try {
            String initialDocumentId;
            // Initial location: "home" opens at Documents/DashForge on primary storage, other keys
            // get no hint from API 30 on and open at Download before that.
            if ("home".equals(folderKey)) {
                initialDocumentId = "primary:Documents/DashForge";
            } else if (Build.VERSION.SDK_INT >= 30) {
                initialDocumentId = null;
            } else {
                initialDocumentId = "primary:Download";
            }
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // EXTRA_INITIAL_URI exists only from API 26; a null document id leaves the picker at
            // its default location.
            if (Build.VERSION.SDK_INT >= 26 && initialDocumentId != null) {
                picker.putExtra(
                        DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildDocumentUri(
                                "com.android.externalstorage.documents", initialDocumentId));
            }
            startActivityForResult(picker, 1);
        } catch (Throwable cannotOpenPicker) {
            DiagnosticLog.log("FILES", "no folder picker: " + cannotOpenPicker);
            Toast.makeText(this, TuneUtil.getStringOrFallback(this, 1609), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, another request code or a missing result intent skips straight to
        // finish() with preferences untouched.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            String key = folderKey;
            String reject = null;
            String previous = null;
            Uri tree = data.getData();
            // Only the read and write bits of the result flags are passed on, since
            // takePersistableUriPermission accepts only those.
            int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (tree == null) {
                reject = TuneUtil.getStringOrFallback(this, 1612);
            } else {
                ContentResolver resolver = getContentResolver();
                // Permission falls back in two steps: if neither bit came back, ask for read; if
                // persisting still fails, retry read-only; only a second failure rejects the
                // folder.
                int flags = takeFlags != 0
                        ? takeFlags
                        : Intent.FLAG_GRANT_READ_URI_PERMISSION;
                try {
                    resolver.takePersistableUriPermission(tree, flags);
                } catch (Throwable cannotPersist) {
                    try {
                        resolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Throwable cannotPersistRead) {
                        DiagnosticLog.log("FILES", "folder grant refused: " + cannotPersistRead);
                        reject = TuneUtil.getStringOrFallback(this, 1613);
                    }
                }
                if (reject == null) {
                    // Keep the grant, then let go of a previous tree ("home" only once its folder
                    // is confirmed below).
                    previous = getSharedPreferences("storage_grants", Context.MODE_PRIVATE)
                            .getString(key, null);
                    getSharedPreferences("storage_grants", Context.MODE_PRIVATE)
                            .edit().putString(key, tree.toString()).apply();
                    if (previous != null && !previous.equals(tree.toString()) && !"home".equals(key)) {
                        DashForgeUtils.releaseStaleGrant(this, previous);
                    }
                    // getTreePath null gives a generic label and an empty path means the storage
                    // root; the label is used only for the log line.
                    String which = DashForgeUtils.getTreePath(tree);
                    if (which == null) which = "the chosen folder";
                    else if (which.isEmpty()) which = "the phone's storage";
                    DiagnosticLog.log("FILES", "folder kept for " + key + ": " + which);
                    Context appContext = getApplicationContext() != null ? getApplicationContext() : this;
                    // The application context lets the background thread outlive this activity,
                    // which finishes right after.
                    new Thread(new BackgroundTask8(appContext, 9), "tunes-adopt").start();
                }
            }
            if (reject != null) {
                Toast.makeText(this, reject, Toast.LENGTH_LONG).show();
            } else {
                // Only "home" is verified; every other key counts as found.
                boolean folderFound = true;
                if ("home".equals(folderKey)) {
                    folderFound = false;
                    try {
                        folderFound = DashForgeUtils.findDashForgeFolder(this) != null;
                    } catch (Throwable ignored) {
                        // a failed lookup counts as no folder found
                    }
                }
                if (!folderFound) {
                    // No DashForge folder under the "home" grant: revert it.
                    String homeKey = folderKey;
                    // Normally the tree stored just above, read back so its grant can be released
                    // after the revert.
                    String expandedGrant = getSharedPreferences("storage_grants", Context.MODE_PRIVATE)
                            .getString(homeKey, null);
                    // Restore the earlier tree, or drop the key when there was none.
                    if (previous != null) {
                        getSharedPreferences("storage_grants", Context.MODE_PRIVATE)
                                .edit().putString(homeKey, previous).apply();
                    } else {
                        getSharedPreferences("storage_grants", Context.MODE_PRIVATE)
                                .edit().remove(homeKey).apply();
                    }
                    // The just-taken grant is released unless it is the same tree that was
                    // restored.
                    if (expandedGrant != null && !expandedGrant.equals(previous)) DashForgeUtils.releaseStaleGrant(this, expandedGrant);
                    Toast.makeText(this, TuneUtil.getStringOrFallback(this, 1610), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // The deferred release of the replaced "home" tree happens only now that its
                // folder is confirmed.
                if ("home".equals(folderKey) && previous != null && !previous.equals(tree.toString())) {
                    DashForgeUtils.releaseStaleGrant(this, previous);
                }
                Toast.makeText(this, TuneUtil.formatText(this, 1611, DashForgeUtils.getFolderLabel(this, data.getData())), Toast.LENGTH_SHORT).show();
            }
        }
        // Reached on every path except the failed "home" revert, which finishes on its own.
        finish();
    }
}
