/*
 * Runs the checks before a tune in a fixed order: whether burning is allowed, whether the touched
 * pages conflict, and whether a matching record already exists. The first check that fails sends
 * its text to callback.showError and ends the run. When all checks pass, TuneStep 0 runs at once
 * if flag is set. Otherwise RamHold.askBeforeOpen receives TuneStep 0 and TuneStep 1 along with
 * the touched page ids.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TuneTask implements Runnable {
    public final Activity activity;
    public final EcuConfig request;
    public final ResultHandler callback;
    public final SeriesState permissions;
    public final ArrayList items;
    public final List extras;
    public final ArrayList results;
    public final String title;
    public final String message;
    public final boolean flag;

    public TuneTask(Activity activity, EcuConfig request,
            ResultHandler callback, SeriesState permissions,
            ArrayList items, List extras, ArrayList results,
            String title, String message, boolean flag) {
        this.activity = activity;
        this.request = request;
        this.callback = callback;
        this.permissions = permissions;
        this.items = items;
        this.extras = extras;
        this.results = results;
        this.title = title;
        this.message = message;
        this.flag = flag;
    }

    @Override
    public final void run() {
        if (!BurnHelper
                .isBurnAllowed(activity, request, TuneMode.TUNE)) {
            callback.showError(
                    BurnHelper.burnStatusText(activity, request, TuneMode.TUNE));
            return;
        }
        String releasedText =
                TuneController.findPageConflict(activity, request, TornRespace.collectPageNumbers(permissions));
        if (releasedText != null) {
            callback.showError(releasedText);
            return;
        }
        // Any matching record blocks the run, reported with the text for id 3748 or its fallback.
        if (TornRespace.loadMatchingRecord(activity, request) != null) {
            callback.showError(
                    TuneUtil.getStringOrFallback(activity, 3748));
            return;
        }

        TuneStep performAfterConsent = new TuneStep(this, 0);
        // flag skips the prompt and runs step 0 directly on this thread.
        if (flag) {
            performAfterConsent.run();
            return;
        }

        // The array is sized from one touchedPages() call and filled from a second. Both calls must
        // return the same number of axes.
        int[] ramIds = new int[permissions.touchedPages().size()];
        int idx = 0;
        Iterator it = permissions.touchedPages().iterator();
        while (it.hasNext()) {
            // Each touched page must be an Integer; any other element fails the cast.
            ramIds[idx++] = (Integer) it.next();
        }
        RamHold.askBeforeOpen(activity, request, performAfterConsent,
                new TuneStep(this, 1), ramIds);
    }
}
