/*
 * Polls the cached reply for one slot on the main thread at a fixed interval and passes it to a
 * callback. deliverResult hands the cached bytes and their age to onData, or calls onEnd when
 * nothing is cached, then posts another TargetRunnable after the interval. Each start raises the
 * generation, and deliverResult ignores any other generation, so stop and reset cut off runnables
 * already queued.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public final class PeriodicTask {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public final DataCallback2 callback;
    public final long intervalMs;
    public final long slotId;
    public int generation;
    public boolean running;

    public PeriodicTask(long intervalMs, long slotId, DataCallback2 dataCallback2) {
        this.intervalMs = intervalMs;
        this.slotId = slotId;
        this.callback = dataCallback2;
    }

    public static void deliverResult(PeriodicTask periodicTask, int gen) {
        long interval = periodicTask.intervalMs;
        // A stale gen, for example 3 after stop raised generation to 4, makes the call do nothing,
        // so an old queued runnable can neither deliver nor reschedule.
        if (periodicTask.running && gen == periodicTask.generation) {
            TimedFrame cached = EcuConnection.lastReply(periodicTask.slotId);
            DataCallback2 dataCallback2 = periodicTask.callback;
            Handler handler2 = handler;
            try {
                if (cached != null) {
                    // The second argument is the reply's age in milliseconds: elapsedRealtime
                    // minus the frame's recorded time.
                    dataCallback2.onData((byte[]) cached.data, SystemClock.elapsedRealtime() - cached.time);
                } else {
                    dataCallback2.onEnd();
                }
            } finally {
                // reschedule the next poll even if the callback threw
                if (periodicTask.running && gen == periodicTask.generation) {
                    // The state is checked again because the callback itself may have called stop
                    // or reset.
                    handler2.postDelayed(new TargetRunnable(periodicTask, gen, 1), interval);
                }
            }
        }
    }

    public final void start() {
        int gen = ++generation;
        this.running = true;
        handler.post(new TargetRunnable(this, gen, 0));
    }

    public final void stop() {
        this.running = false;
        this.generation++;
    }

    /** Starts the polling over from now. */
    public final void reset() {
        stop();
        start();
    }
}
