/*
 * Seekbar listener for two screens, chosen by mode. For AutoTune (mode 0), each move shows the
 * target time as 0.20 s plus 0.05 s per step. Releasing the thumb stores that time under atTarget
 * and recreates the activity. For Colors, each move sets the fill opacity and runs the payload.
 * Moves by the user also refresh the preview and delay the save by 300 ms, and releasing the thumb
 * cancels the pending save and runs it at once.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.widget.SeekBar;
import android.widget.TextView;

import cc.mibevo.dashforge.AutoTuneActivity;
import cc.mibevo.dashforge.ColorsActivity;

import java.util.Locale;

/**
 * Seekbar listener shared by two screens, selected by {@link #mode}: 0 is the
 * AutoTune target time, anything else the Colors opacity slider.
 */
public final class SeekBarHandler implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final ForgeBaseActivity target;
    public final Object payload;

    public SeekBarHandler(ForgeBaseActivity target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    private void noopStart(SeekBar seekBar) {}

    private void noopStop(SeekBar seekBar) {}

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (mode) {
            // Example: progress 16 gives 0.2 + 16 × 0.05 = 1.00 s.
            case 0: { //0.20 s plus 0.05 s per step
                float s = 0.2f + progress * 0.05f; AutoTuneActivity a = (AutoTuneActivity) target; ((TextView) payload).setText(TuneUtil.formatText(a, 3205, s)); break;
            }
            default: { //0..100% → 0..255
                ColorsActivity a = (ColorsActivity) target; TaskRunnable3 save = a.applyTask; Handler h = a.handler;
                // Example: progress 50 gives round(127.5) = 128.
                a.colorSettings.fillOpacity = Math.round(progress * 255f / 100f);
                ((Runnable) payload).run();
                if (fromUser) {
                    Dashboard preview = a.preview;
                    if (preview != null) {
                        // Forgetting the palette makes setPalette drop the render caches, and
                        // nothing stays held.
                        preview.lastPalette = null;
                        preview.pressed = null;
                        preview.setPalette(a.colorSettings, a.nightMode);
                    }
                    // Removing the save before posting it restarts the 300 ms delay, so a drag
                    // saves once, 300 ms after its last move.
                    h.removeCallbacks(save);
                    h.postDelayed(save, 300);
                    a.pendingSave = true;
                }
                break;
            }
        }
    }

    @Override public void onStartTrackingTouch(SeekBar sb) {}

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
        switch (mode) {
            case 0: {
                float s = 0.2f + seekBar.getProgress() * 0.05f;
                AutoTuneActivity a = (AutoTuneActivity) target;
                a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putFloat("atTarget", s).apply();
                DiagnosticLog.log("AT", "target set " + String.format(Locale.US, "%.2fs", s));
                a.recreate();
                break;
            }
            default: {
                ColorsActivity a = (ColorsActivity) target; TaskRunnable3 save = a.applyTask; Handler h = a.handler;
                // Cancelling the delayed save before running it keeps the save from running a
                // second time after release.
                h.removeCallbacks(save); save.run();
                break;
            }
        }
    }
}
