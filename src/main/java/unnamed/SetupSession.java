package unnamed;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.DocumentsContract;

import cc.mibevo.dashforge.SetupActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * The setup screen's work for one key (a setup key, a tune name or a step), chosen by kind:
 * 0 searches the phone for this ECU's tune files; 1 tidies the setup sessions once a setup is
 * done; 2 remembers that the user's own INI is used for the key; 3 looks up the verification kept
 * for a tune; 4 notes a change of step in the session log.
 */
public final class SetupSession implements Runnable {
    /** Stop searching after this long; what was found so far is shown. */
    public static final long SEARCH_MILLIS = 10000L;

    public final SetupActivity activity;
    public final String key;
    public final int kind;

    public SetupSession(SetupActivity activity, String key, int kind) {
        this.activity = activity;
        this.key = key;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.runOnUiThread(new DispatchTask2(5, this, search()));
                return;
            case 1:
                DisplayLog.pruneSessions(activity);
                return;
            case 2:
                // ActionTask takes an "own" pick as the user's choice when the key is loaded again.
                ByteText.keepPick(activity, key, "own", "own", new byte[0]);
                return;
            case 3:
                activity.runOnUiThread(new DispatchTask2(8, this, FileScanHelper.loadKeptVerification(activity, key)));
                return;
            default:
                activity.logEvent("step: " + key);
        }
    }

    /**
     * With all-files access the shared storage is searched; otherwise the folder the user picked
     * for the search. Every INI, MSQ, INC and zip found is classified against the key.
     */
    public ScanResults search() {
        ScanResults result = new ScanResults();
        long deadline = SystemClock.elapsedRealtime() + SEARCH_MILLIS;
        if (DashForgeUtils.hasFullAccess()) {
            ArrayList<File> files = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            FileScanner.collectFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), 3, files, seen, deadline, result);
            FileScanner.collectFiles(DashForgeUtils.documentsDir(), 3, files, seen, deadline, result);
            FileScanner.collectFiles(Environment.getExternalStorageDirectory(), 2, files, seen, deadline, result);
            for (File file : files) {
                if (SystemClock.elapsedRealtime() > deadline) {
                    result.truncated = true;
                    break;
                }
                File parent = file.getParentFile();
                try {
                    examine(result, file.getName(), new FileInputStream(file), file, null,
                            parent != null ? parent.getName() : "", file.lastModified(), deadline);
                } catch (Throwable t) {
                    Utils.logWithError("search: not read: ", "SETUP", t);
                }
            }
            return result;
        }
        Uri tree = DashForgeUtils.savedFolder(activity, "search");
        if (tree == null) {
            // Before Android 11 the storage permission opens the shared storage; from 11 on a
            // folder has to be picked.
            if (Build.VERSION.SDK_INT < 30) {
                result.limited = true;
            } else {
                result.noPermission = true;
            }
            return result;
        }
        result.folder = DashForgeUtils.getFolderLabel(activity, tree);
        TreeFile root = new TreeFile(result.folder, true, 0L, 0L,
                DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)), tree);
        ArrayList<TreeFile> files = new ArrayList<>();
        ArrayList<String> origins = new ArrayList<>();
        FileScanner.collectTreeFiles(activity, root, 3, files, origins, deadline, result);
        for (int i = 0; i < files.size(); i++) {
            if (SystemClock.elapsedRealtime() > deadline) {
                result.truncated = true;
                break;
            }
            TreeFile file = files.get(i);
            try {
                InputStream in = activity.getContentResolver().openInputStream(file.documentUri);
                if (in != null) {
                    examine(result, file.name, in, null, file.documentUri, origins.get(i), file.modified, deadline);
                }
            } catch (Throwable t) {
                Utils.logWithError("search: not read: ", "SETUP", t);
            }
        }
        return result;
    }

    /** Classifies one file, or each entry of a zip, and keeps what is for this ECU. */
    public void examine(ScanResults result, String name, InputStream in, File file, Uri uri, String location,
                        long modified, long deadline) throws Exception {
        result.matchCount++;
        try {
            if (name.toLowerCase(Locale.US).endsWith(".zip")) {
                FileScanner.scanZip(in, file, uri, name, location, key, result, modified, deadline);
            } else {
                byte[] data = FileScanner.readLimited(in);
                FileScanner.addEntry(result, FileScanner.classifyFile(data, key, name), file, uri, location, null, name, modified);
            }
        } finally {
            in.close();
        }
    }
}
