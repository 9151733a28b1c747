package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import cc.mibevo.dashforge.CaptureProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Writes the support bundle on the diagnostics thread. Back on the UI thread it closes the
 * progress dialog and hands the zip to a mail app; when no app takes it, the zip is saved under
 * Support and its path is shown, as SupportBundle.shareVerifiedIni does for the verified INI.
 */
public final class SupportBundleTask implements Runnable {
    public final Activity activity;
    public final File zip;
    public final String signature;
    public final String baseName;
    public final String summary;
    public final DisplayLog session;
    public final boolean[] sections;
    public final ProgressDialog progress;
    public final String zipName;
    public final String step;

    public SupportBundleTask(Activity activity, File zip, String signature, String baseName, String summary,
                             DisplayLog session, boolean[] sections, ProgressDialog progress, String zipName, String step) {
        this.activity = activity;
        this.zip = zip;
        this.signature = signature;
        this.baseName = baseName;
        this.summary = summary;
        this.session = session;
        this.sections = sections;
        this.progress = progress;
        this.zipName = zipName;
        this.step = step;
    }

    @Override
    public void run() {
        ArrayList<String> parts = new ArrayList<>();
        Throwable failure = null;
        try {
            SupportBundle.writeBundle(activity, zip, signature, baseName, summary, session, sections, parts);
        } catch (Throwable t) {
            failure = t;
            Utils.logWithError("support bundle failed: ", "SUPPORT", t);
        }
        final Throwable error = failure;
        activity.runOnUiThread(() -> deliver(parts, error));
    }

    public void deliver(ArrayList<String> parts, Throwable error) {
        try {
            progress.dismiss();
        } catch (Throwable ignored) {
        }
        if (activity.isFinishing()) return;
        if (error != null) {
            Toast.makeText(activity, String.valueOf(error.getMessage()), Toast.LENGTH_LONG).show();
            return;
        }
        String subject = "DashForge support bundle" + (step == null || step.isEmpty() ? "" : " — " + step);
        try {
            EmailDraft draft = new EmailDraft("application/zip", TuneUtil.getStringOrFallback(activity, 1321));
            draft.recipients = new String[] { "support@vendor.example" };
            draft.subject = subject;
            draft.body = summary + "\nIncluded: " + String.join(", ", parts) + "\n";
            draft.addAttachment(CaptureProvider.buildContentUri("support", zipName));
            draft.requireResolvable = true;
            if (AtomicHelper.shareFiles(activity, draft)) return;
            String path = TuneStore.saveTuneGetPath(activity, zipName, "application/zip", "Support",
                    FileUtil2.readFileBytes(zip));
            new android.app.AlertDialog.Builder(activity)
                    .setTitle(TuneUtil.getStringOrFallback(activity, 1322))
                    .setMessage(TuneUtil.formatText(activity, 1323, path == null ? zip.getAbsolutePath() : path,
                            "support@vendor.example", subject))
                    .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null).show();
        } catch (Throwable t) {
            Utils.logWithError("support bundle share failed: ", "SUPPORT", t);
        }
    }
}
