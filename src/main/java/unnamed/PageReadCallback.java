/*
 * Handles one page read in OutputTestActivity's page-by-page fetch. A successful read stores the
 * bytes in pageData under the page number and adds the page to readPages. Either way, the fetch
 * continues at step + 1 of the pending list with the same completion runnable.
 */
package unnamed;

import cc.mibevo.dashforge.OutputTestActivity;

import java.util.ArrayList;
import java.util.HashMap;

public final class PageReadCallback implements BytesReceiver {

    public final Runnable done;

    public final OutputTestActivity activity;
    public final int page, step;

    public final ArrayList pending;

    public PageReadCallback(OutputTestActivity activity, int page, ArrayList pending,
                             int step, Runnable done) {
        this.activity = activity;
        this.page = page;
        this.pending = pending;
        this.step = step;
        this.done = done;
    }

    /** The read cycle that asked (PageReadCallback.2's form: session, index, pages, count). */
    public int session;

    public PageReadCallback(OutputTestActivity activity, int session, int index, ArrayList pages, int count) {
        // This form passes a no-op as done and keeps the session number in its own field.
        this(activity, index, pages, count, () -> { });
        this.session = session;
    }

    @Override
    public final void receive(byte[] data, boolean success) {
        if (success) {
            HashMap pageData = activity.pageData;
            pageData.put(page, data);
            activity.readPages.add(page);
        }
        // A failed page is skipped rather than retried, so the remaining pages are still fetched.
        activity.fetchPages(pending, step + 1, done);
    }

}
