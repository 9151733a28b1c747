package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;

/**
 * The shown warning's alarm, for rules that are audible: the sound file picked on the Warnings
 * screen, looped, or else a 400 ms tone every 1.2 s on the alarm stream (TaskRunnable3 kind 0),
 * until stop.
 */
public final class WarningSound {
    public final Handler handler;
    public final Context context;
    public MediaPlayer player;
    public ToneGenerator toneGenerator;
    public int tone = ToneGenerator.TONE_PROP_BEEP;
    public final TaskRunnable3 beepTask = new TaskRunnable3(0, this);
    /** Told when the sound file fails to play (BeepErrorListener); kind 5 shows nothing on the dashboard. */
    public Object callback = new MultiCallback2(5, null);

    public WarningSound(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    public final void play(WarningRule rule) {
        stop();
        if (!rule.audible) return;
        if (!rule.sound.isEmpty() && !rule.sound.startsWith("tone:")) {
            MediaPlayer p = null;
            try {
                p = new MediaPlayer();
                p.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                p.setDataSource(context, Uri.parse(rule.sound));
                p.setLooping(true);
                // PlayerStartListener starts it once prepared, unless another sound took its place.
                p.setOnPreparedListener(new PlayerStartListener(this));
                // A file that fails while preparing or playing falls back to the tone (BeepErrorListener).
                p.setOnErrorListener(new BeepErrorListener(this));
                player = p;
                p.prepareAsync();
                return;
            } catch (Throwable e) {
                // A file that can't be played (gone, or its grant lost) falls back to the tone.
                player = null;
                if (p != null) {
                    try {
                        p.release();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        finish();
    }

    /** Sounds the tone every 1.2 s instead of a sound file, until stop. */
    public final void finish() {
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
        MediaPlayer p = player;
        player = null;
        if (p != null) {
            try {
                p.release();
            } catch (Throwable ignored) {
            }
        }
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
