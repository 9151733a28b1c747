/*
 * Runs one of two billing steps for a BackgroundTask7 host. Kind 0 queries "inapp" purchases with
 * a TrackListCallback wrapping this task; any other kind gives BillingHelper's last error code and
 * an empty list to the host's ItemsCallback.
 */
package unnamed;

import java.util.Collections;

public final class BillingTask implements Runnable {
    public final int kind;
    public final BackgroundTask7 host;

    public BillingTask(BackgroundTask7 host, int i) {
        this.kind = i;
        this.host = host;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        BackgroundTask7 uiUpdate = this.host;
        switch (i) {
            case 0:
                BillingHelper.queryPurchases("inapp", new TrackListCallback(0, this));
                return;
            default:
                ((ItemsCallback) uiUpdate.arg).onItems(BillingHelper.lastErrorCode, Collections.EMPTY_LIST);
                return;
        }
    }
}
