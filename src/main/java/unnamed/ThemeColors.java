package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Holds the full set of user-configurable colors for the dashboard UI.
 * Each color has Day and Night variants.
 */
public final class ThemeColors {

    // Main screen background
    public int bgDay;
    public int bgNight;

    // Default text color
    public int textDay;
    public int textNight;

    // Tile background
    public int tileBgDay;
    public int tileBgNight;

    // Tile value text
    public int tileValDay;
    public int tileValNight;

    // Tile label text
    public int tileLblDay;
    public int tileLblNight;

    // Accent color (covers th_accent_* and legacy col_band_* / col_dtach_*)
    public int accentDay;
    public int accentNight;

    // Gauge needle
    public int needleDay;
    public int needleNight;

    // Gauge center
    public int centerDay;
    public int centerNight;

    // Gauge edge
    public int edgeDay;
    public int edgeNight;

    // Warning color
    public int warnDay;
    public int warnNight;

    // Danger color
    public int dangerDay;
    public int dangerNight;

    // Active highlight
    public int activeDay;
    public int activeNight;

    // Fill low-side color
    public int fillLoDay;
    public int fillLoNight;

    // Fill high-side color
    public int fillHiDay;
    public int fillHiNight;

    // Fill opacity (0..255); default 255 = fully opaque
    public int fillOpacity;

    // Font setting; empty string means the default font.
    public String font;

    /**
     * Loads the colors from preferences, falling back to the legacy keys and
     * then to the built-in defaults.
     */
    public static ThemeColors load(Context ctx) {
        SharedPreferences p = DashPrefs.dashPrefs(ctx);

        ThemeColors t = new ThemeColors();
        // Both values are replaced by the reads at the end of this method and only hold until
        // then.
        t.fillOpacity = 255;
        t.font = "";

        // Reading order for each variant:
        //   1) new key "th_*" if present;
        //   2) legacy "col_*" key;
        //   3) default literal.

        t.bgDay              = readColor(p, "th_bg_day",      "col_bg_day",      0xFF000000, "col_dbg_day",     0xFF0A0D12, 0xFF000000);
        // Background: a legacy "col_bg_*" of pure black counts as unset, so "col_dbg_*" is tried
        // next. Pure black is also the final default.
        t.bgNight            = readColor(p, "th_bg_night",    "col_bg_night",    0xFF000000, "col_dbg_night",   0xFF07090C, 0xFF000000);

        // Nested getInt: the "th_*" value wins when stored, otherwise the legacy value, otherwise
        // the literal. A legacy value equal to the literal is kept here, unlike in readColor.
        t.textDay            = p.getInt("th_text_day",   p.getInt("col_text_day",   0xFFFFFFFF));
        t.textNight          = p.getInt("th_text_night", p.getInt("col_text_night", 0xFFFF4D68));

        t.tileBgDay          = p.getInt("th_tilebg_day",   p.getInt("col_dbox_day", 0xFF141A22));
        t.tileBgNight        = p.getInt("th_tilebg_night", p.getInt("col_dbox_night", 0xFF11161D));

        t.tileValDay         = p.getInt("th_tileval_day",   p.getInt("col_dval_day", 0xFFFFFFFF));
        t.tileValNight       = p.getInt("th_tileval_night", p.getInt("col_dval_night", 0xFFFF6E6E));
        t.tileLblDay         = p.getInt("th_tilelbl_day",   p.getInt("col_dlbl_day", 0xFF5DB0FF));
        t.tileLblNight       = p.getInt("th_tilelbl_night", p.getInt("col_dlbl_night", 0xFFC8901A));

        t.accentDay          = readColor(p, "th_accent_day", "col_band_day",  0xFFB8BDC2, "col_dtach_day", 0xFFE8EEF5, 0xFFB8BDC2);
        // If "col_dtach_night" holds exactly 0xFFFF6E6E it is taken as unset and the result is
        // 0xFFB8BDC2, not the stored value.
        t.accentNight        = readColor(p, "th_accent_night","col_band_night",0xFFB8BDC2,"col_dtach_night",0xFFFF6E6E,0xFFB8BDC2);

        t.needleDay          = p.getInt("th_needle_day",   p.getInt("col_needle_day",   0xFFE53935));
        t.needleNight        = p.getInt("th_needle_night", p.getInt("col_needle_night", 0xFFFF2D55));
        t.centerDay          = p.getInt("th_center_day",   p.getInt("col_center_day",   0xFFC8CCD2));
        t.centerNight        = p.getInt("th_center_night", p.getInt("col_center_night", 0xFFFF3A5C));

        // Edge, warning and fill colors have only "th_*" keys, with no legacy fallback.
        t.edgeDay            = p.getInt("th_edge_day",   0xFF9AA2AC);
        t.edgeNight          = p.getInt("th_edge_night", 0xFF6A727C);

        t.warnDay            = p.getInt("th_warn_day",   0xFFFFB300);
        t.warnNight          = p.getInt("th_warn_night", 0xFFFFB300);
        t.dangerDay          = p.getInt("th_danger_day", p.getInt("col_dred_day",   0xFFFF2E3A));
        t.dangerNight        = p.getInt("th_danger_night",p.getInt("col_dred_night", 0xFFFF2E3A));
        t.activeDay          = p.getInt("th_active_day",   p.getInt("col_active_day",   0xFF2ED47A));
        t.activeNight        = p.getInt("th_active_night", p.getInt("col_active_night", 0xFF2ED47A));

        t.fillLoDay          = p.getInt("th_filllo_day",   0xFF25A0FF);
        t.fillLoNight        = p.getInt("th_filllo_night", 0xFF1E6FE0);
        t.fillHiDay          = p.getInt("th_fillhi_day",   0xFFFF3B30);
        t.fillHiNight        = p.getInt("th_fillhi_night", 0xFFFF2D55);

        // The value is taken as stored; no clamp to 0..255 is applied here.
        t.fillOpacity        = p.getInt("th_fillopacity", 255);

        t.font               = p.getString("th_font", "");

        return t;
    }

    /**
     * Reads a color from the theme key if present; otherwise from the legacy key,
     * then the alternate legacy key, if they differ from their sentinel defaults;
     * otherwise returns the final default.
     */
    public static int readColor(SharedPreferences p, String themeKey, String legacyKey,
                                 int legacyDefaultSentinel, String legacyAltKey,
                                 int legacyAltSentinel, int finalDefault) {
        // Presence, not value, decides the theme key, so a stored "th_*" equal to any default
        // still wins. Legacy keys count only when they differ from their sentinel. Example: legacy
        // unset and alt = 0xFF112233 gives 0xFF112233; alt equal to its sentinel gives
        // finalDefault.
        if (p.contains(themeKey)) return p.getInt(themeKey, finalDefault);
        int legacy = p.getInt(legacyKey, legacyDefaultSentinel);
        if (legacy != legacyDefaultSentinel) return legacy;
        int alt = p.getInt(legacyAltKey, legacyAltSentinel);
        if (alt != legacyAltSentinel) return alt;
        return finalDefault;
    }

    /**
     * Decide if night mode is active based on the user's theme preference:
     * auto → the system car_mode setting when it is set, otherwise the UI
     *        night mode; day → false; night → true.
     */
    public static boolean isNightMode(Context ctx) {
        SharedPreferences dash = DashPrefs.dashPrefs(ctx);
        // 0 is auto, 1 is day and 2 is night; any other value behaves like auto.
        int mode = dash.getInt("theme", 0);
        switch (mode) {
            case 2: // night
                return true;
            case 1: // day
                return false;
            case 0: // auto
            default:
                // Use the system car_mode setting when it holds a value (>= 0);
                // otherwise follow the UI night mode.
                try {
                    // -1 marks the setting as absent. Only 1 means night, so 0 or any other value
                    // gives day. Any failure while reading it falls through to the UI mode.
                    int car = Settings.System.getInt(ctx.getContentResolver(), "car_mode", -1);
                    if (car >= 0) return car == 1;
                } catch (Throwable ignored) {}
                return (ctx.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    /**
     * Get the text color for the current mode.
     */
    public int getTextColor(boolean nightMode) {
        return nightMode ? textNight : textDay;
    }

    /**
     * Apply screen brightness based on the current mode and brightness settings.
     *
     * fs = true       → full brightness (1.0).
     * brightMode = 1  → MANUAL: day uses brightDay/100, night uses brightNight/100
     *           (at least 0.02). Defaults: brightDay=100, brightNight=25.
     * otherwise       → no override; the system brightness applies.
     */
    public static void applyBrightness(android.app.Activity a, boolean nightMode, boolean fs) {
        try {
            WindowManager.LayoutParams lp = a.getWindow().getAttributes();
            float target;
            if (fs) {
                target = 1.0f;
            } else {
                // The mode comes from the "dashforge" file, while the percentages come from
                // DashPrefs.dashPrefs.
                SharedPreferences dash = a.getSharedPreferences("dashforge", Context.MODE_PRIVATE);
                int mode = dash.getInt("brightMode", 0);
                if (mode == 1) { // MANUAL
                    int pct = nightMode ? DashPrefs.dashPrefs(a).getInt("brightNight", 25)
                                        : DashPrefs.dashPrefs(a).getInt("brightDay",   100);
                    // Example: 25 % gives 0.25, while 1 % or 0 is raised to 0.02 so the screen is
                    // never fully dark. Values above 100 are not capped here.
                    target = Math.max(0.02f, pct / 100f);
                } else {
                    target = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                }
            }
            // Attributes are written only on change, which avoids a window update on every call.
            if (lp.screenBrightness != target) {
                lp.screenBrightness = target;
                a.getWindow().setAttributes(lp);
            }
        } catch (Throwable t) {
            // Never let brightness crash the UI thread.
        }
    }

    // ───────────────────────── color utilities ──

    public static int withAlpha(int color, int alpha) {
        // Replaces the top byte; alpha is expected in 0..255. Example: withAlpha(0xFF112233, 0x80)
        // = 0x80112233.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Multiplies each RGB channel by factor, truncates, and clamps to 0..255; alpha is kept.
     * Example: 0.5 on 0xFF8040FF gives 0xFF40207F, and 2.0 on a 0x80 channel gives 0xFF.
     */
    public static int scaleColor(double factor, int color) {
        int alpha = (color >>> 24) & 0xFF;
        int red   = (int) (((color >> 16) & 0xFF) * factor);
        if (red < 0) red = 0; else if (red > 255) red = 255;
        int green = (int) (((color >> 8)  & 0xFF) * factor);
        if (green < 0) green = 0; else if (green > 255) green = 255;
        int blue  = (int) ((color & 0xFF) * factor);
        if (blue < 0) blue = 0; else if (blue > 255) blue = 255;
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    // ───────────────────────── save to prefs ───────────────────

    public final void save(Context ctx) {
        // Only "th_*" keys are written, so the next load finds them present and never falls back
        // to legacy keys. A null font is stored as the empty string.
        SharedPreferences p = ctx.getSharedPreferences("dashforge", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        p.edit()
         .putInt("th_bg_day", bgDay).putInt("th_bg_night", bgNight)
         .putInt("th_text_day", textDay).putInt("th_text_night", textNight)
         .putInt("th_tilebg_day", tileBgDay).putInt("th_tilebg_night", tileBgNight)
         .putInt("th_tileval_day", tileValDay).putInt("th_tileval_night", tileValNight)
         .putInt("th_tilelbl_day", tileLblDay).putInt("th_tilelbl_night", tileLblNight)
         .putInt("th_accent_day", accentDay).putInt("th_accent_night", accentNight)
         .putInt("th_needle_day", needleDay).putInt("th_needle_night", needleNight)
         .putInt("th_center_day", centerDay).putInt("th_center_night", centerNight)
         .putInt("th_edge_day", edgeDay).putInt("th_edge_night", edgeNight)
         .putInt("th_warn_day", warnDay).putInt("th_warn_night", warnNight)
         .putInt("th_danger_day", dangerDay).putInt("th_danger_night", dangerNight)
         .putInt("th_active_day", activeDay).putInt("th_active_night", activeNight)
         .putInt("th_filllo_day", fillLoDay).putInt("th_filllo_night", fillLoNight)
         .putInt("th_fillhi_day", fillHiDay).putInt("th_fillhi_night", fillHiNight)
         .putInt("th_fillopacity", fillOpacity)
         .putString("th_font", font == null ? "" : font)
         .apply();
    }
}
