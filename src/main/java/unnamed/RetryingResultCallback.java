/*
 * Intercepts a prepare outcome before it reaches a PrepareCallbackFanout. A failure with a
 * recognized error text is logged and a TaskDispatcher is posted on the main thread 1.5 seconds
 * later instead of passing the failure on, but only while the ECU connection is up and attempt is
 * below 3. Every other outcome goes straight to the delegate.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import cc.mibevo.dashforge.VeAutoTuneActivity;

public final class RetryingResultCallback implements EventCallback {
    public final int attempt;
    public final VeAutoTuneActivity activity;
    public final PrepareCallbackFanout delegate;

    public RetryingResultCallback(int attempt, PrepareCallbackFanout delegate, VeAutoTuneActivity activity) {
        this.attempt = attempt;
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    public final void onEvent(TuneController tuneController, String errorKey) {
        // Only a null controller with a non-null key is considered here. When attempt has reached
        // 3, the event is delegated at once.
        if (tuneController == null && this.attempt < 3 && errorKey != null) {
            VeAutoTuneActivity activity = this.activity;
            boolean maybeTransient = false;
            for (int i : new int[]{3021, 3022, 3025}) {
                if (errorKey.equals(TuneUtil.getStringOrFallback(activity, i)) || errorKey.equals(TuneUtil.getRawText(activity, i))) {
                    maybeTransient = true;
                    break;
                }
            }
            if (!maybeTransient) {
                String prefetched = TuneUtil.getStringOrFallback(activity, 3031);
                String english = TuneUtil.getRawText(activity, 3031);
                String[] patterns = {prefetched, english};
                for (int idx = 0; idx < 2; idx++) {
                    String fmt = patterns[idx];
                    // Only the text before the %1$s placeholder is compared, and cut > 0 skips
                    // formats that lack the placeholder or start with it. For example, a
                    // placeholder at index 9 makes any key that starts with the same 9 characters
                    // match.
                    int cut = fmt.indexOf("%1$s");
                    if (cut > 0 && errorKey.startsWith(fmt.substring(0, cut))) {
                        maybeTransient = true;
                        break;
                    }
                }
            }
            if (maybeTransient && EcuConnection.isConnected()) {
                DiagnosticLog.log("AUTOTUNE", "prepare try " + this.attempt + ": " + errorKey + " — again");
                TuneController.retryStatus = TuneUtil.getStringOrFallback(this.activity, 3017);
                new Handler(Looper.getMainLooper()).postDelayed(new TaskDispatcher(10, this), 1500L);
                return;
            }
        }
        this.delegate.onEvent(tuneController, errorKey);
    }
}
