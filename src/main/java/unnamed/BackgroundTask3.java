package unnamed;

import android.app.Activity;
import android.content.Context;

import java.io.File;

/**
 * Follow-up and background work; the constructor picks the kind. Kind 0 carries a page discard on
 * once the output tests' stop has run, or at once. Kind 1 uploads a file for sharing and then shows
 * the share dialog, or the reason it failed. Kind 2 runs one setup check off the main thread and
 * hands its result to the main thread, where a superseded run drops it.
 */
public final class BackgroundTask3 implements Runnable {
    public final int kind;
    /** Kind 0 and 1: the activity; kind 2: the ResultCallback. */
    public final Object host;
    /** Kind 0: the pages being opened; kind 1: what is shared; kind 2: the check. */
    public final Object data;
    /** Kind 0: what runs after the discard; kind 1: the FileTransform; kind 2: the SetupRun. */
    public final Object extra;
    /** Kind 1: the shared file's title; kind 2: the check's name. */
    public final String name;
    /** Kind 0: the page; kind 1: the days the share is kept; kind 2: the run's generation. */
    public final int code;
    public final Context context;

    public BackgroundTask3(int page, Context context, int[] pages, Activity activity, Runnable onDone) {
        this.kind = 0;
        this.code = page;
        this.context = context;
        this.data = pages;
        this.host = activity;
        this.extra = onDone;
        this.name = null;
    }

    public BackgroundTask3(Activity activity, FileTransform source, String what, int days, String title) {
        this.kind = 1;
        this.host = activity;
        this.extra = source;
        this.data = what;
        this.code = days;
        this.name = title;
        this.context = activity;
    }

    public BackgroundTask3(SetupRun run, JsonTask check, String name, int generation, ResultCallback callback) {
        this.kind = 2;
        this.extra = run;
        this.data = check;
        this.name = name;
        this.code = generation;
        this.host = callback;
        this.context = null;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // The hold is discarded only while this page is still the held one; the rest runs
                // either way.
                if (RamHold.currentHeldPage() == code) {
                    RamHold.discardHold(context, "the user chose Discard changes before opening page(s) "
                            .concat(RamHold.joinPages((int[]) data)));
                }
                ((Runnable) extra).run();
                return;
            }
            case 1: {
                Activity activity = (Activity) host;
                String path = null;
                String message;
                try {
                    File body = ((FileTransform) extra).transform(new File(activity.getCacheDir(), "share.tmp"));
                    ServiceResponse response = FileUtil2.uploadShare(code, activity, body, (String) data, name);
                    if (response.code == 200) {
                        path = name;
                        message = null;
                    } else {
                        message = response.getLocalizedMessage(activity);
                    }
                } catch (Throwable t) {
                    DiagnosticLog.log("SHARE", "share: " + t);
                    message = String.valueOf(t.getMessage());
                }
                activity.runOnUiThread(new TaskRunnable(27, this, path, message, false));
                return;
            }
            default: {
                CheckResult result;
                try {
                    result = ((JsonTask) data).run();
                } catch (Throwable t) {
                    DiagnosticLog.log("SETUP", name + " check failed: " + t);
                    result = new CheckResult();
                    result.passed = false;
                    result.code = 1;
                    result.summary = name + ": " + t.getMessage();
                    result.detail = result.summary;
                }
                BlockReader.mainHandler.post(new AsyncTaskRunnable(0, this, result));
            }
        }
    }
}
