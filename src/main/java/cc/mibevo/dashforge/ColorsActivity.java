package cc.mibevo.dashforge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import unnamed.ActionClickListener;
import unnamed.ClickHandler2;
import unnamed.DashPrefs;
import unnamed.DashStore;
import unnamed.Dashboard;
import unnamed.ForgeBaseActivity;
import unnamed.MediaLayout;
import unnamed.SeekBarHandler;
import unnamed.TaskRunnable2;
import unnamed.TaskRunnable3;
import unnamed.ThemeColors;
import unnamed.TuneUtil;

/**
 * The dashboard's theme colours, built in code: the 14 day colours, then the same 14 for night,
 * each opening the colour editor (ClickHandler2 kind 0), the fill opacity, a reset to the
 * defaults, and a preview of the active dashboard in the colours being edited. Changes are saved
 * to the theme settings that ThemeColors.load reads.
 */
public class ColorsActivity extends ForgeBaseActivity {
    /** Colours per mode, in the order of the rows and of DialogClickListener2's kind 3. */
    public static final int colorCount = 14;
    /**
     * Text ids of the colours' names: background, text, tile background, tile value, tile label,
     * edge, accent, needle, centre, warning, danger, active, fill low and fill high.
     */
    public static final int[] colorLabelIds = {1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012,
            1013, 1014, 1015, 1016, 1017, 1018};

    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Saves colorSettings (TaskRunnable3 kind 3); the opacity slider posts it 300 ms after a drag. */
    public final TaskRunnable3 applyTask = new TaskRunnable3(3, this);
    public ThemeColors colorSettings;
    public boolean pendingSave;
    public boolean nightMode;
    public Dashboard preview;
    public LinearLayout rows;
    public TextView opacityLabel;
    public SeekBar opacity;
    public Button modeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(TuneUtil.getStringOrFallback(this, 2170));
        colorSettings = ThemeColors.load(this);
        nightMode = ThemeColors.isNightMode(this);
        LinearLayout content = createScrollContent();

        String id = DashPrefs.resolveDash(this, 1);
        try {
            Dashboard dash = new Dashboard(this);
            dash.setLayout((MediaLayout) DashStore.loadDashboard(this, id).target, id);
            dash.setPalette(colorSettings, nightMode);
            content.addView(dash, new LinearLayout.LayoutParams(-1, dp(200.0f)));
            preview = dash;
        } catch (Throwable e) {
            // Without a loadable dashboard the colours are still edited, just not previewed.
            preview = null;
        }
        modeButton = addFullButton(content, "");
        modeButton.setOnClickListener(v -> {
            nightMode = !nightMode;
            refreshColors();
        });

        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        content.addView(rows);

        opacityLabel = addText(content, "", 14.0f, 0xffe8eaed);
        opacity = new SeekBar(this);
        opacity.setMax(100);
        content.addView(opacity);
        TaskRunnable2 showOpacity = new TaskRunnable2(11, opacityLabel, this);
        opacity.setProgress(Math.round(colorSettings.fillOpacity * 100.0f / 255.0f));
        opacity.setOnSeekBarChangeListener(new SeekBarHandler(this, showOpacity, 1));
        showOpacity.run();

        Button reset = addFullButton(content, TuneUtil.getStringOrFallback(this, 1019));
        reset.setOnClickListener(new ActionClickListener(3, this));
        refreshColors();
    }

    @Override
    public void onPause() {
        // A save still waiting for the slider's 300 ms runs now.
        if (pendingSave) {
            handler.removeCallbacks(applyTask);
            applyTask.run();
        }
        super.onPause();
    }

    /** The colour at a row: rows below colorCount are the day colours, the rest the night ones. */
    public final int colorFor(int index) {
        ThemeColors c = colorSettings;
        boolean night = index >= colorCount;
        switch (index % colorCount) {
            case 0: return night ? c.bgNight : c.bgDay;
            case 1: return night ? c.textNight : c.textDay;
            case 2: return night ? c.tileBgNight : c.tileBgDay;
            case 3: return night ? c.tileValNight : c.tileValDay;
            case 4: return night ? c.tileLblNight : c.tileLblDay;
            case 5: return night ? c.edgeNight : c.edgeDay;
            case 6: return night ? c.accentNight : c.accentDay;
            case 7: return night ? c.needleNight : c.needleDay;
            case 8: return night ? c.centerNight : c.centerDay;
            case 9: return night ? c.warnNight : c.warnDay;
            case 10: return night ? c.dangerNight : c.dangerDay;
            case 11: return night ? c.activeNight : c.activeDay;
            case 12: return night ? c.fillLoNight : c.fillLoDay;
            default: return night ? c.fillHiNight : c.fillHiDay;
        }
    }

    /** Rebuilds the rows from colorSettings and repaints the preview. */
    public final void refreshColors() {
        modeButton.setText(getString(nightMode ? R.string.colors_preview_night : R.string.colors_preview_day));
        rows.removeAllViews();
        for (int i = 0; i < colorCount * 2; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            View swatch = new View(this);
            swatch.setBackgroundColor(colorFor(i));
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(32.0f), dp(24.0f));
            sp.rightMargin = dp(10.0f);
            row.addView(swatch, sp);
            Button name = addButton(TuneUtil.formatText(this, i < colorCount ? 1022 : 1023,
                    TuneUtil.getStringOrFallback(this, colorLabelIds[i % colorCount])), new ClickHandler2(this, i, 0));
            name.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            row.setOnClickListener(new ClickHandler2(this, i, 0));
            rows.addView(row);
        }
        if (preview != null) {
            preview.lastPalette = null;
            preview.setPalette(colorSettings, nightMode);
        }
    }
}
