package unnamed;

import java.util.ArrayList;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.FileInActivity;
import cc.mibevo.dashforge.InstallIds;

/**
 * Takes in the files FileInActivity received, off the UI thread: setup files (kinds 1 to 4) wait
 * in the unassigned picks for the setup screen, plain tune text (kind 100) goes to the tune
 * library, and dashboards (kind 101) are handed on to be opened. TaskRunnable2 26 then shows the
 * messages and moves on.
 */
public final class ImportWorker implements Runnable {
    public final FileInActivity activity;
    public final ArrayList keep;
    public final ArrayList deferredTunes;
    public final boolean skipTunes;
    public final ArrayList tunes;
    public final ArrayList setupFiles = new ArrayList();
    public final ArrayList openFiles = new ArrayList();
    public boolean tuneImported;

    public ImportWorker(FileInActivity activity, ArrayList keep, ArrayList deferredTunes, boolean skipTunes, ArrayList tunes) {
        this.activity = activity;
        this.keep = keep;
        this.deferredTunes = deferredTunes;
        this.skipTunes = skipTunes;
        this.tunes = tunes;
    }

    @Override
    public final void run() {
        ArrayList<String> messages = new ArrayList<String>();
        for (Object o : this.keep) {
            FileAttachment file = (FileAttachment) o;
            ByteText.keepUnassigned(this.activity, file.title, file.data);
            this.setupFiles.add(file);
        }
        for (Object o : this.deferredTunes) {
            FileAttachment file = (FileAttachment) o;
            messages.add(TuneStore.importTune(this.activity, LogFile.stripExtension(file.title), file.data));
            this.tuneImported = true;
        }
        // Tunes left out for want of the tune import feature are named by the reason it is locked.
        if (this.skipTunes) {
            messages.add(TuneUtil.format(this.activity, 72, InstallIds.lockReason(this.activity, DashFeature.TUNE_IMPORT)));
        }
        this.openFiles.addAll(this.tunes);
        DiagnosticLog.log("FILES", this.setupFiles.size() + " kept for setup, " + this.deferredTunes.size() + " tune(s), " + this.openFiles.size() + " to open");
        this.activity.runOnUiThread(new TaskRunnable2(26, this, messages, false));
    }
}
