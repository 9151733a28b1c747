/*
 * Previews the window brightness while a seek bar is dragged, and saves the chosen percentage when
 * the drag ends. Each progress step updates the label text and the window's screenBrightness.
 * Releasing the bar writes the final progress to the "dashforge" preferences, under the night key
 * or the day key according to nightMode.
 */
package unnamed;

import android.content.Context;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import cc.mibevo.dashforge.HudActivity;

public final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final HudActivity activity;
    public final TextView label;
    public final String prefix; // text shown before the percentage
    public final boolean nightMode; // saves to the night setting instead of the day one

    public BrightnessSeekListener(HudActivity activity, TextView label, String prefix, boolean nightMode) {
        this.activity = activity;
        this.label = label;
        this.prefix = prefix;
        this.nightMode = nightMode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        label.setText(prefix + ": " + progress + "%");
        HudActivity a = activity;
        // Any failure while setting the window attributes is swallowed, and the label still shows
        // the new value.
        try {
            WindowManager.LayoutParams attributes = a.getWindow().getAttributes();
            // Progress is read as a percent and clamped to at least 0.02, so 0 gives 0.02 and 75
            // gives 0.75.
            attributes.screenBrightness = Math.max(0.02F, progress / 100.0F);
            a.getWindow().setAttributes(attributes);
        } catch (Throwable ignored) {}
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        HudActivity h = activity;
        // Only the value at release is stored, not each step of the drag.
        if (nightMode) h.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("brightNight", progress).apply();
            else h.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("brightDay", progress).apply();
    }
}
