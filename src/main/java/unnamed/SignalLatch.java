/*
 * Debounced on/off latch fed one sample at a time. It turns on after threshold consecutive
 * triggered samples. While on, the first untriggered sample starts a timer and copies the data,
 * and the latch turns off once 1000 timestamp units pass without a trigger. A trigger while on
 * cancels the timer and drops the copied data.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SignalLatch {
    public boolean active;
    public int count;
    public final int threshold;
    /**
     * -1 means no clear-period timer is running.
     */
    public long startTime = -1;
    public byte[] snapshot;
    public String snapshotTime;

    public SignalLatch(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Unlike reset, this leaves active unchanged.
     */
    public final void clearSnapshot() {
        this.count = 0;
        this.startTime = -1;
        this.snapshot = null;
        this.snapshotTime = null;
    }

    public final void reset() {
        this.active = false;
        this.count = 0;
        this.startTime = -1;
        this.snapshot = null;
        this.snapshotTime = null;
    }

    // Returns 1 when the latch turns on, -1 once the signal has been clear for a second, else 0.
    public final int update(boolean triggered, long timestamp, byte[] data) {
        boolean saw;
        if (this.active) {
            if (triggered) {
                this.startTime = -1;
                this.snapshot = null;
                return 0;
            }
            if (this.startTime < 0) {
                this.startTime = timestamp;
                // The data is cloned so later changes to the caller's array do not change the
                // saved copy. The copy stays set after the latch turns off, until clearSnapshot or
                // reset.
                this.snapshot = data.clone();
                this.snapshotTime = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
            }
            // Starting at 5000, a sample at 5999 returns 0 and one at 6000 returns -1.
            saw = timestamp - this.startTime >= 1000;
        } else if (triggered) {
            this.count++;
            // With a threshold of 3, the third consecutive triggered sample turns the latch on; a
            // threshold of 1 or less turns it on at the first one.
            saw = this.count >= this.threshold;
        } else {
            // An untriggered sample while off restarts the count, so triggers must be consecutive.
            this.count = 0;
            return 0;
        }
        if (saw) {
            if (this.active) {
                this.active = false;
                return -1;
            }
            this.active = true;
            this.count = 0;
            return 1;
        }
        return 0;
    }
}
