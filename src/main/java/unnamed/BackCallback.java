/*
 * Forwards the platform's back-invocation callback to the held activity's onBackPressed, so
 * existing back handling runs.
 */
package unnamed;

import android.app.Activity;
import android.window.OnBackInvokedCallback;

public final class BackCallback implements OnBackInvokedCallback {
    public final Activity activity;

    public BackCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.onBackPressed();
    }
}
