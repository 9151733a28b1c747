/*
 * Holds the latest reported value with its SystemClock.elapsedRealtime timestamp; isFresh accepts
 * it only when it is not NaN and younger than 3000 ms.
 */
package unnamed;

import android.os.SystemClock;

public final class FreshValue {
    public ForgeBaseActivity source;
    public SpeedCallback listener;
    public long timestamp;
    public double value = Double.NaN;
    public final LocationDispatcher expiry = new LocationDispatcher(1, this);

    public final boolean isFresh() {
        return !Double.isNaN(this.value) && SystemClock.elapsedRealtime() - this.timestamp < 3000;
    }
}
