/*
 * Confirms a discard in one of two ways, picked by which constructor built the listener; the
 * constructors differ only in argument order. Mode 0 stops output tests first and continues
 * through a BackgroundTask3, which is queued behind a running stop or run at once when nothing can
 * be switched off. Mode 1 releases the RAM hold when the held page is this one, then runs onDone.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/** Yes-listener of the "discard changes" prompt. */
public final class DiscardChangesListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final Runnable onDone;
    public final int[] pages;
    public final int page;

    // mode 1: releases the RAM hold on the page, then continues
    public DiscardChangesListener(int page, Activity activity, int[] pages, Runnable onDone) {
        mode = 1;
        this.page = page;
        this.activity = activity;
        this.pages = pages;
        this.onDone = onDone;
    }

    // mode 0: switches the output tests off first, then discards
    public DiscardChangesListener(Activity activity, int page, Runnable onDone, int[] pages) {
        mode = 0;
        this.activity = activity;
        this.page = page;
        this.onDone = onDone;
        this.pages = pages;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (mode) {
        case 0:
            {
                final int pg = page;
                DiagnosticLog.log("PAGE", "the user chose Discard changes for page 0x"
                    + RamHold.b2h(pg)
                    + " (output tests may be on): their stop first");
                // Falls back to the activity when there is no application context.
                final Context ctx = activity.getApplicationContext() != null
                    ? activity.getApplicationContext()
                    : activity;
                final BackgroundTask3 behind = new BackgroundTask3(pg, ctx, pages, activity,
                    onDone);
                // When switchOffOutputTests starts a stop and returns true, behind is handed to it
                // and not run here.
                if (OutputTestController.running) {
                    // another stop is in progress: run after it
                    OutputTestController.pendingCallbacks.add(behind);
                } else if (ctx == null || !EcuConnection.isConnected()
                        || !OutputTestController.switchOffOutputTests(ctx,
                                TuneUtil.getSignatureForDisplay(ctx), behind)) {
                    // nothing to switch off: continue at once
                    behind.run();
                }
                return;
            }
        default:
            // The hold is released only if this page is still the held one; onDone runs either
            // way.
            if (RamHold.currentHeldPage() == page) {
                final String why = "the user chose Discard changes before opening page(s) "
                    .concat(RamHold.joinPages(pages));
                RamHold.discardHold(activity, why);
            }
            onDone.run();
            return;
        }
    }
}
