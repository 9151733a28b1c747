package cc.mibevo.dashforge;

import android.app.AlertDialog;
import android.text.TextUtils;

import java.util.ArrayList;

import unnamed.BackgroundTask2;
import unnamed.LogSummary;
import unnamed.TuneUtil;

/**
 * Hands the outcome of a datalog replay (BackgroundTask2's auto-tune job) to the auto-tune screen
 * on its UI thread: the progress dialog closes, a result becomes the screen's result to apply, and
 * the replay's messages are shown together.
 */
public final class TuneReportTask implements Runnable {
    public final BackgroundTask2 task;
    public final LogSummary result;
    public final ArrayList messages;

    public TuneReportTask(BackgroundTask2 task, LogSummary result, ArrayList messages) {
        this.task = task;
        this.result = result;
        this.messages = messages;
    }

    @Override
    public void run() {
        VeAutoTuneActivity activity = (VeAutoTuneActivity) task.owner;
        // The dialog is closed on every outcome; errors from dismiss are ignored.
        try {
            ((AlertDialog) task.extra).dismiss();
        } catch (Throwable ignored) {}
        if (activity.isFinishing()) return;
        // A null result (failed or cancelled replay) keeps the previous one.
        if (result != null) {
            activity.tuneResult = result;
            activity.refreshResultPanel();
        }
        if (!messages.isEmpty()) {
            new AlertDialog.Builder(activity).setMessage(TextUtils.join("\n", messages))
                    .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null).show();
        }
        activity.refreshUi();
    }
}
