/*
 * Runs one of several small jobs, picked by a kind code fixed at construction. Each job works on
 * static state of a helper class: marking the app as backgrounded, releasing a cached table,
 * draining the diagnostic log queue, stopping location updates, failing pending billing callbacks,
 * pruning caches, toasting failed billing notices, or prompting an update. Kinds 2, 4, 7 and 8 do
 * nothing, and any code outside 0 to 12 prompts an update. Kind 3 blocks and loops until its
 * thread is interrupted, so it occupies the thread it runs on.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.SetupActivity;

import java.util.ArrayList;

/**
 * Small background and main-thread jobs; {@code kind} selects the job.
 */
public final class BackgroundTask6 implements Runnable {
    public final int kind;

    public BackgroundTask6(int n) {
        this.kind = n;
    }

    @Override
    public final void run() {
        int n = this.kind;
        switch (n) {
            case 0 -> {
                // Stands down if startedCount is above 0 or resumed is already false, so the
                // background notice fires once per transition.
                if (AppForeground.startedCount > 0 || !AppForeground.resumed) {
                    return;
                }
                AppForeground.resumed = false;
                AppForeground.lastChange = SystemClock.elapsedRealtime();
                DiagnosticLog.log("APP", "in the background");
                AppForeground.notifyListeners(false);
            }
            case 1 -> {
                // Takes and clears lastActive first, so a second run finds null and returns. The
                // table is reloaded, with a null third argument, only if bg is still the current
                // cache.
                ValueCache bg = ValueCache.lastActive;
                ValueCache.lastActive = null;
                if (bg == null) return;
                if (ValueCache.current == bg) {
                    ValueCache.current = null;
                    ValueCache.loadTable(bg.appContext, bg.key, null);
                }
            }
            case 2 -> { }
            case 3 -> {
                // drains the log queue until interrupted; failed writes are skipped
                while (true) {
                    try {
                        while (true) {
                            DiagnosticLog.writeEntry(DiagnosticLog.pendingEntries.take());
                        }
                    } catch (InterruptedException ignored) {
                        return;
                    } catch (Throwable ignored) { }
                }
            }
            case 4 -> { }
            case 5 -> {
                PermissionHelper.stopLocationUpdates(OutsideTemperature.appContext, OutsideTemperature.fetchLock);
            }
            case 6 -> {
                BillingHelper.connecting = false;
                // Copies pendingFailure before clearing both lists, so callbacks queued while
                // these run are not iterated here. Only failure callbacks run; success callbacks
                // are dropped. One throwing callback is logged, and the rest still run.
                final ArrayList<Runnable> failed = new ArrayList<>(BillingHelper.pendingFailure);
                BillingHelper.pendingSuccess.clear();
                BillingHelper.pendingFailure.clear();
                BillingHelper.lastErrorCode = 2;
                for (final Runnable r : failed) {
                    try {
                        r.run();
                    } catch (final Throwable t) {
                        Utils.logWithError("Play billing: ", "BILLING", t);
                    }
                }
            }
            // Kinds 10 and 11 do the same pruning.
            case 11 -> RamHold.pruneCaches();
            case 10 -> RamHold.pruneCaches();
            case 9 -> {
                final Context ctx = InstallIds.appContext;
                // Works on a copy and shows a long toast for each notice whose success is false
                // and whose message is non-null. No toast appears without an app context. The
                // whole list is then cleared, including successful notices.
                final ArrayList pending = new ArrayList<>(PlayBilling.pendingNotices);
                for (final Object o : pending) {
                    final Response notice = (Response) o;
                    if (notice.success) continue;
                    final String msg = notice.errorMessage;
                    if (msg != null && ctx != null) {
                        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                    }
                }
                PlayBilling.pendingNotices.clear();
            }
            case 7, 8 -> { }
            case 12 -> {
                // reading the field makes sure SetupActivity is initialised
                String[] strings = SetupActivity.STEP_TITLES;
            }
            default -> {
                try {
                    // Any throwable from the prompt is logged under UPDATE instead of escaping
                    // run().
                    UpdateManager.promptUpdate();
                } catch (Throwable t) {
                    Utils.logWithError("prompt: ", "UPDATE", t);
                }
            }
        }
    }

    // the second argument is ignored
    public BackgroundTask6(int n, Object tag) {
        this.kind = n;
    }
}
