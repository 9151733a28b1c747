package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Receives the ECU's RPM reading before a swap. A missing reading or one above 2000 shows why
 * the swap is refused and ends the request; otherwise the swap runs.
 */
public final class HighRpmCheck implements ValueListener {
    public int mode;
    public Activity activity;
    public Runnable fallback;
    public Runnable onAllowed;

    @Override
    public void onValue(double d) {
        if (activity == null || activity.isFinishing()) {
            CacheState.clearIfCurrent(mode, fallback);
            return;
        }
        if (Double.isNaN(d)) {
            new AlertDialog.Builder(activity).setTitle(TuneUtil.getStringOrFallback(activity, 3524))
                    .setMessage(TuneUtil.getStringOrFallback(activity, 3525))
                    .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null).show();
            CacheState.clearIfCurrent(mode, fallback);
            return;
        }
        if (d > 2000.0d) {
            new AlertDialog.Builder(activity).setTitle(TuneUtil.getStringOrFallback(activity, 3421))
                    .setMessage(TuneUtil.formatText(activity, 3528, Double.valueOf(d), Integer.valueOf(2000)))
                    .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null).show();
            CacheState.clearIfCurrent(mode, fallback);
            return;
        }
        onAllowed.run();
    }
}
