package unnamed;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;

/**
 * The shown warning's alarm: a 400 ms tone every 1.2 s on the alarm stream (TaskRunnable3 kind 0)
 * until stop, for rules that are audible.
 */
public final class WarningSound {
    public final Handler handler;
    public ToneGenerator toneGenerator;
    public int tone = ToneGenerator.TONE_PROP_BEEP;
    public final TaskRunnable3 beepTask = new TaskRunnable3(0, this);

    public WarningSound(Handler handler) {
        this.handler = handler;
    }

    public final void play(WarningRule rule) {
        stop();
        if (!rule.audible) return;
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        } catch (Throwable e) {
            // No tone on a device without audio; the overlay still shows.
            toneGenerator = null;
            return;
        }
        handler.post(beepTask);
    }

    public final void stop() {
        handler.removeCallbacks(beepTask);
        ToneGenerator t = toneGenerator;
        toneGenerator = null;
        if (t != null) {
            try {
                t.release();
            } catch (Throwable ignored) {
            }
        }
    }
}
