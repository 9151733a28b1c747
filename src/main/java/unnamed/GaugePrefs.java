package unnamed;

import android.content.Context;

import java.util.HashMap;

public final class GaugePrefs {
    public final boolean showClockFace;
    public final String gaugeStyle;       // nbUnity, naOem, protonWaja
    public final String needleStyle;      // unity, oem, or null when not set
    public final boolean showBands;
    public final Context context;
    // Scratch cache kept alongside these settings.
    public final HashMap cache = new HashMap();

    /**
     * Preferences are read once here, so later changes need a new instance.
     */
    public GaugePrefs(Context ctx) {
        this.context = ctx;
        // gauge style (0=nbUnity 1=naOem 2=protonWaja)
        int s = DashPrefs.dashPrefs(ctx).getInt("gaugeStyle", 0);
        // Any stored value other than 1 or 2, including out-of-range ones, falls back to nbUnity.
        this.gaugeStyle = (s == 1) ? "naOem" : (s == 2 ? "protonWaja" : "nbUnity");
        // Whether the key exists decides null; any stored int other than 1 maps to unity.
        this.needleStyle = DashPrefs.dashPrefs(ctx).contains("needleStyle")
            ? (DashPrefs.dashPrefs(ctx).getInt("needleStyle", 0) == 1 ? "oem" : "unity") : null;
        this.showBands = DashPrefs.dashPrefs(ctx).getBoolean("bands", true);
        // clock-face gauges, off by default
        this.showClockFace = DashPrefs.dashPrefs(ctx).getBoolean("clockFace", false);
    }
}
