package unnamed;

import java.util.ArrayList;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.FileInActivity;
import cc.mibevo.dashforge.InstallIds;

/**
 * Takes in the files FileInActivity received, off the UI thread: setup files (kinds 1 to 4) wait
 * in the unassigned picks for the setup screen, plain tune text (kind 100) goes to the tune
 * library, and dashboards (kind 101) are handed on to be opened. TaskRunnable2 26 then shows the
 * messages and moves on. Built by SignedDashboardLoader instead, it runs on the UI thread and
 * shows how a dashboard import went.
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
    public final SignedDashboardLoader loader;
    public final boolean notSigned;
    public final GraphUpdateCallback imported;
    public final String failTitle;
    public final String failMessage;

    public ImportWorker(FileInActivity activity, ArrayList keep, ArrayList deferredTunes, boolean skipTunes, ArrayList tunes) {
        this.activity = activity;
        this.keep = keep;
        this.deferredTunes = deferredTunes;
        this.skipTunes = skipTunes;
        this.tunes = tunes;
        this.loader = null;
        this.notSigned = false;
        this.imported = null;
        this.failTitle = null;
        this.failMessage = null;
    }

    public ImportWorker(SignedDashboardLoader loader, boolean notSigned, GraphUpdateCallback imported, String failTitle, String failMessage) {
        this.activity = null;
        this.keep = this.deferredTunes = this.tunes = null;
        this.skipTunes = false;
        this.loader = loader;
        this.notSigned = notSigned;
        this.imported = imported;
        this.failTitle = failTitle;
        this.failMessage = failMessage;
    }

    /** The import outcome: a failure message, the import feature offered for an unsigned file, or the dashboard's name and warnings. */
    private void showOutcome() {
        SignedDashboardLoader l = this.loader;
        l.toast.cancel();
        if (this.failTitle != null) {
            ImportHelper.showMessage(l.activity, this.failTitle, this.failMessage, l.onDone);
        } else if (this.notSigned) {
            InstallIds.offerFeature(l.activity, DashFeature.DASH_IMPORT, null);
            if (l.onDone != null) l.onDone.run();
        } else if (this.imported == null) {
            ImportHelper.showMessage(l.activity, TuneUtil.getStringOrFallback(l.activity, 956), TuneUtil.formatText(l.activity, 965, ""), l.onDone);
        } else {
            StringBuilder msg = new StringBuilder(TuneUtil.formatText(l.activity, 966, ((DashEntry) this.imported.pending).label));
            for (Object w : (ArrayList) this.imported.cells) msg.append("\n").append(w);
            DiagnosticLog.log("DASH", "imported " + ((DashEntry) this.imported.pending).id);
            ImportHelper.showMessage(l.activity, TuneUtil.getStringOrFallback(l.activity, 959), msg.toString(), l.onDone);
        }
    }

    @Override
    public final void run() {
        if (this.loader != null) {
            showOutcome();
            return;
        }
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
