/*
 * Runnable whose kind picks the action. Kind 0 fetches a token when the subscription isn't active,
 * sends a GET for /v1/shares, and hands the response to a DispatchTask2 run on the UI thread. Any
 * other kind shows a long toast with a fixed string.
 */
package unnamed;

import android.app.Activity;
import android.widget.Toast;

public final class ShareFetcher implements Runnable {
    public final int kind;
    public final Activity activity;

    public ShareFetcher(Activity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Activity activity = this.activity;
        switch (i) {
            case 0:
                if (!SubscriptionManager.isActive(activity)) {
                    SubscriptionManager.fetchToken(activity);
                }
                // The request runs on whichever thread calls run; only the handling of its result
                // moves to the UI thread.
                activity.runOnUiThread(new DispatchTask2(9, this, SyncUtil.request(activity, "GET", "/v1/shares", null, null)));
                return;
            default:
                Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 1244), Toast.LENGTH_LONG).show();
                return;
        }
    }
}
