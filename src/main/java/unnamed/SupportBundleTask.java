package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.File;

/**
 * A support bundle request, posted to the diagnostics thread: TaskRunner2 kind 16 writes the zip
 * and prunes old ones, then BackgroundTask kind 1 closes the progress dialog on the UI thread and
 * hands the zip to a mail app, or saves it under Support and shows its path.
 */
public final class SupportBundleTask implements Runnable {
    public final Activity activity;
    public final File bundleFile;
    public final String signature;
    public final String ecuName;
    public final String diagnostics;
    public final DisplayLog currentLog;
    public final boolean[] sections;
    public final ProgressDialog progressDialog;
    public final String bundleName;
    public final String subjectDetail;

    public SupportBundleTask(Activity activity, File bundleFile, String signature, String ecuName, String diagnostics,
                             DisplayLog currentLog, boolean[] sections, ProgressDialog progressDialog, String bundleName, String subjectDetail) {
        this.activity = activity;
        this.bundleFile = bundleFile;
        this.signature = signature;
        this.ecuName = ecuName;
        this.diagnostics = diagnostics;
        this.currentLog = currentLog;
        this.sections = sections;
        this.progressDialog = progressDialog;
        this.bundleName = bundleName;
        this.subjectDetail = subjectDetail;
    }

    @Override
    public void run() {
        new TaskRunner2(16, this).run();
    }
}
