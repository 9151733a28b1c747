/*
 * Builds the auto-tune screen in code, entirely inside onCreate. The screen first bails out when
 * the feature is locked or the ECU firmware is not native. It then reads its state from the
 * "dashforge" and DashPrefs preferences: the enabled flag, whether a take is active, the dirty
 * count, the target, and per-bin enable and phase keys. From that state it draws the toggle
 * buttons, the target seek bar and the recent entries of the rotating log. Last, it draws a
 * per-bin table that joins curve bins, baseline values and recorded runs from the "starts" folder.
 * Clicks are handed to listener objects that receive this activity plus the state shown at build
 * time.
 */
package cc.mibevo.dashforge;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.ActionClickListener;
import unnamed.AtomicHelper;
import unnamed.AutoTuneClickListener;
import unnamed.CacheState;
import unnamed.DashForgeUtils;
import unnamed.DashPrefs;
import unnamed.EcuConnection;
import unnamed.ForgeBaseActivity;
import unnamed.LocationState;
import unnamed.PlusUpgrade;
import unnamed.RotatingLog;
import unnamed.RunRecord;
import unnamed.SeekBarHandler;
import unnamed.SyncUtil;
import unnamed.TimedNote;
import unnamed.ToggleClickListener;
import unnamed.TuneResult;
import unnamed.BaselineTable;
import unnamed.TuneUtil;
import unnamed.UnitConverter;

/** Auto-tune screen: enable it, start/stop a take, see the recent tune log and
 *  a per-bin preview of the tune. */
public class AutoTuneActivity extends ForgeBaseActivity {
    public static final int NONE = 0;
    public static final int SCREEN_ID;

    static {
        SCREEN_ID = 0;
    }

    /**
     * Overrides the base-class hook so its messages use a long toast.
     */
    @Override
    public final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Each button label and colour is fixed from preferences at build time, so a state change only
     * shows once the screen is rebuilt.
     */
    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // Returning right after finish() keeps the rest of onCreate from building views for a
        // locked feature.
        if(!InstallIds.hasFeature(this, DashFeature.VE_AUTOTUNE)) {
            InstallIds.showLocked(this,DashFeature.VE_AUTOTUNE,null);
            finish();
            return;
        }
        // Auto-tune needs a native ECU link; without a live link the last known firmware decides.
        boolean nativeEcu;
        // With no live link, the stored firmware flag decides, and it defaults to true when it was
        // never saved.
        if (EcuConnection.isConnected() ) {
            nativeEcu = TuneUtil.isNativeMs3();
        } else {
            nativeEcu = getSharedPreferences("dashforge",MODE_PRIVATE)
                    .getBoolean("lastFwNativeMs3", true);
        }
        if (!nativeEcu) {
            Toast.makeText(this, TuneUtil.text(this,3181), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ViewGroup c = createScrollContent();
        TextView hdr = new TextView(this);
        hdr.setTextColor(0xFF9AA0A6);
        hdr.setPadding(0, dp(4.0F), 0, dp(8.0F));
        boolean rearOnly = getSharedPreferences("dashforge",MODE_PRIVATE).getBoolean("optimize", false);
        boolean hasV8 = EcuConnection.isConnected();
        boolean hasBase = LocationState.loadBaseline(this) != null;
        hdr.setText(TuneUtil.formatText(this,3182,
                TuneUtil.text(this,rearOnly ? 3183 : 3184),
                hasV8 ? TuneUtil.text(this,3185) : "—",
                TuneUtil.text(this,hasBase ? 3186 : 3187)));
        c.addView(hdr);

        // --- Enable / disable auto-tune ---
        final boolean en = getSharedPreferences("dashforge",MODE_PRIVATE).getBoolean("autotune", false);
        // When auto-tune is enabled, the label also reflects the "tuneActive" flag. The listener
        // is given the enabled state that was read here.
        Button tog = new Button(this);
        tog.setText(en ? TuneUtil.formatText(this,3188, TuneUtil.text(this,getSharedPreferences("dashforge",MODE_PRIVATE).getBoolean("tuneActive", false) ? 3189 : 3190))
                : TuneUtil.text(this,3191));
        tog.setAllCaps(false); tog.setTextColor(0xFFFFFFFF);
        tog.setBackgroundColor(en ? 0xFF1E4620 : 0xFF3A2A00);
        tog.setOnClickListener(new AutoTuneClickListener(0,this, en));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.topMargin = dp(6.0F); tp.bottomMargin = dp(4.0F); tog.setLayoutParams(tp);
        c.addView(tog);
        TextView defOff = new TextView(this);
        defOff.setText(TuneUtil.text(this,3193));
        defOff.setTextColor(0xFF6B7178); defOff.setTextSize(12); c.addView(defOff);

        // --- Start / stop the take ---
        final boolean active = getSharedPreferences("dashforge",MODE_PRIVATE).getBoolean("tuneActive", false);
        final boolean dirty = getSharedPreferences("dashforge",MODE_PRIVATE).getBoolean("tuneDirty", false);
        Button act = new Button(this);
        act.setAllCaps(false); act.setTextColor(0xFFFFFFFF);
        // While a take is active and dirty, the label gets the stored "tuneDirtyN" count appended,
        // and the background turns red.
        act.setText(active
                ? TuneUtil.text(this,3194)
                + (dirty ? TuneUtil.formatText(this,3195,getSharedPreferences("dashforge",MODE_PRIVATE).getInt("tuneDirtyN", 0)) : "")
                : TuneUtil.text(this,3196));
        act.setBackgroundColor(active ? (dirty ? 0xFFB71C1C : 0xFF34351A) : 0xFF12351C);
        act.setOnClickListener(new AutoTuneClickListener(1,this, active));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2);
        ap.topMargin = dp(8.0F); ap.bottomMargin = dp(2.0F); act.setLayoutParams(ap);
        c.addView(act);
        TextView saveHint = new TextView(this);
        saveHint.setText(TuneUtil.text(this,3199));
        saveHint.setTextColor(0xFF6B7178); saveHint.setTextSize(12); c.addView(saveHint);
        Button viewTune = new Button(this);
        viewTune.setAllCaps(false);
        viewTune.setText(TuneUtil.text(this,3200));
        viewTune.setOnClickListener(new ActionClickListener(0,this));
        c.addView(viewTune);

        // --- Auto-tune target ---
        final float tAtTarget = DashPrefs.dashPrefs(this).getFloat("atTarget", 0.8F);
        final TextView tuneAt = new TextView(this);
        tuneAt.setTextColor(0xFFE8EAED); tuneAt.setTextSize(14);
        tuneAt.setPadding(0, dp(10.0F), 0, 0);
        tuneAt.setText(TuneUtil.formatText(this,3205,tAtTarget));
        c.addView(tuneAt);
        final SeekBar tuneAtSeek = new SeekBar(this);
        tuneAtSeek.setMax(36);                                     // 0.20..2.00 in 0.05 steps
        // Maps the target onto the 0..36 range. Example: the default 0.8 gives (0.8 - 0.2) / 0.05
        // = 12.
        tuneAtSeek.setProgress((int) Math.round((tAtTarget - 0.2F) / 0.05F));
        // The handler gets the label view and index 0; any change to the target goes through it.
        tuneAtSeek.setOnSeekBarChangeListener(new SeekBarHandler(this,tuneAt,0));
        c.addView(tuneAtSeek);

        c.addView(createHeaderView(TuneUtil.text(this,3206)));
        // The shared log must be initialised with a context before its lines are read.
        RotatingLog l = SyncUtil.logFile;
        l.init(this);
        // Each line is "time<TAB>label[<TAB>value]"; at most 15 entries are shown.
        ArrayList<TimedNote> mst = new ArrayList<>();
        // Reads every available line but keeps only the first 15 that have at least two fields.
        // The -1 limit on split keeps trailing empty fields, so "t<TAB>label<TAB>" gives an empty
        // value.
        for (String ln : l.readLastLines(Integer.MAX_VALUE)) {
            if (mst.size() >= 15) break;
            String[] p = ln.split("\t", -1);
            if (p.length < 2) continue;
            TimedNote e = new TimedNote();
            e.label = "";
            e.value = "";
            // An unparsable time becomes 0, which later prints as a blank timestamp.
            try { e.timeMillis = Long.parseLong(p[0]); } catch(Throwable t) { e.timeMillis = 0L; }
            e.label = p[1];
            if (p.length > 2) e.value = p[2];
            mst.add(e);
        }
        if (mst.isEmpty()) {
            TextView mt = new TextView(this);
            mt.setText(TuneUtil.text(this,3207));
            mt.setTextColor(0xFF9AA0A6);
            c.addView(mt);
        } else {
            final SimpleDateFormat msf = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
            for (TimedNote e : mst) {
                TextView et = new TextView(this);
                String ts = e.timeMillis > 0 ? msf.format(new Date(e.timeMillis)) : "";
                et.setText(new StringBuilder()
                        .append(ts).append("   ").append(e.label)
                        .append(e.value.isEmpty() ? "" : "  — " + e.value)
                        .toString());
                // The value is matched case-insensitively, and "fail" wins over "confirm";
                // anything else is green.
                String v = e.value.toLowerCase(Locale.US);
                et.setTextColor(v.contains("fail") ? 0xFFFF7A72
                        : v.contains("confirm") ? 0xFFE8C65A
                        : 0xFFB9F6CA);
                et.setTextSize(13);
                et.setPadding(0, dp(2.0F), 0, dp(2.0F));
                c.addView(et);
            }
        }

        c.addView(createHeaderView(TuneUtil.text(this,3208)));

        // Recorded runs from the "starts" folder under external files feed every bin row below.
        ArrayList<RunRecord> runs = CacheState.loadRuns(new File(getExternalFilesDir(null), "starts"));

        BaselineTable base = LocationState.loadBaseline(this);
        // Bins come from the active curve, else from the saved baseline.
        final double[] bins = DashPrefs.hasCurve() ? DashPrefs.curveBase
                : (base != null ? (double[]) base.target : null);
        // With neither a curve nor a saved baseline there are no bins, so the table is replaced by
        // a message.
        if (bins == null) {
            TextView nm = new TextView(this);
            nm.setText(TuneUtil.text(this,3209));
            nm.setTextColor(0xFF9AA0A6);
            c.addView(nm);
            return;
        }

        final LinearLayout hr = new LinearLayout(this);
        hr.setOrientation(LinearLayout.HORIZONTAL);
        hr.setBackgroundColor(0xFF23272E);
        String[] hn = {TuneUtil.formatText(this,3210, UnitConverter.getTempUnitLabel(this)), "Crank%",
                TuneUtil.text(this,3211), TuneUtil.text(this,3212), "n",
                "IAT", TuneUtil.text(this,3213)};
        // The weights line up one-to-one with the seven header labels. createValueView uses the
        // same weights for each row, so the columns align.
        float[] hw = {1f, 1f, 1f, 1f, 0.6f, 1.2f, 2f};
        int i;
        for (i = 0; i < hn.length; i++) hr.addView(createValueView(hn[i], 0xFFB0B6BE, hw[i], true));
        c.addView(hr);
        // Runs are matched to a bin by rounding both temperatures. Example: bin 20.4 rounds to 20,
        // so a run with binTemp 19.6 (also 20) counts.
        for (i = 0; i < bins.length; i++) {
            double bk = bins[i];
            long lo = Math.round(bk);
            // Without an active curve, base3D is NaN. The n column then stays 0 and the result
            // shows "—".
            double base3D = DashPrefs.hasCurve() ? DashPrefs.lookupCurve(bk, 0) : Double.NaN;
            double be = LocationState.baselineValue(base, bk, 0);
            int n2 = 0;
            double seTPS = Double.NaN, steTPS = Double.NaN, seClt = Double.NaN;
            // Runs in this bin: count matches, shortest duration, intake temperature range.
            for (RunRecord st : runs) {
                if (Math.round(st.binTemp) != lo) continue;
                // n counts runs whose crank value is within 0.5 of the curve value and that have a
                // positive crank time.
                if (!Double.isNaN(base3D) && Math.abs(st.crankValue - base3D) < 0.5 && st.crankTime > 0) n2++;
                // seTPS ends up as the shortest positive crank time. steTPS and seClt end up as
                // the lowest and highest intake temperature.
                if (st.crankTime > 0  && (Double.isNaN(seTPS)  || st.crankTime < seTPS))  seTPS  = st.crankTime;
                if (!Double.isNaN(st.iat)) {
                    if (Double.isNaN(steTPS) || st.iat < steTPS) steTPS = st.iat;
                    if (Double.isNaN(seClt)  || st.iat > seClt)  seClt  = st.iat;
                }
            }
            long tr0 = Math.round(UnitConverter.toDisplayTemp(this, steTPS,false));
            long tr1 = Math.round(UnitConverter.toDisplayTemp(this, seClt,false));
            // The converted values are used only when an intake temperature exists. Example: 18
            // and 24 show as "18–24", and equal ends show a single number.
            String iat = Double.isNaN(steTPS) ? "--" : (tr0 == tr1 ? String.valueOf(tr0) : tr0 + "–" + tr1);
            int binKey = (int) lo;
            // Bins are enabled unless their "atbin_<key>" flag was stored as false.
            boolean enabled = DashPrefs.dashPrefs(this).getBoolean("atbin_" + binKey, true);
            String res;
            if (!enabled) {
                res = TuneUtil.text(this,3214);
            } else if (!Double.isNaN(base3D)) {
                // The saved baseline value is preferred as the starting point; the curve value is
                // the fallback.
                double prevBase = Double.isNaN(be) ? base3D : be;
                double atTarget = DashPrefs.dashPrefs(this).getFloat("atTarget", 0.8F);
                // Phase 1 tunes column 1 of the curve and baseline through tuneAse. Any other
                // phase uses tuneSeries on column 0, and phase 2 also gets a check mark.
                int phase = DashPrefs.dashPrefs(this).getInt("atphase_" + binKey, 0);
                if (phase == 1) {
                    double curve3D = DashPrefs.hasCurve() ? DashPrefs.lookupCurve(bk, 1) : Double.NaN;
                    double prevBase3D = LocationState.baselineValue(base, bk, 1);
                    double from3D = Double.isNaN(prevBase3D) ? curve3D : prevBase3D;
                    res = TuneUtil.formatText(this,3215,PlusUpgrade.tuneAse(
                            runs, from3D, bk, (int) Math.round(curve3D), atTarget, true, (int) Math.round(base3D)).summary);
                } else {
                    TuneResult r = PlusUpgrade.tuneSeries(runs, prevBase, bk, (int) Math.round(base3D), atTarget, 0, 1, 10000,
                            "Crank%");
                    res = (phase == 2 ? "✓ " : "") + r.summary;
                }
            } else res = "—";
            LinearLayout rl = new LinearLayout(this);
            rl.setOrientation(LinearLayout.HORIZONTAL);
            rl.setBackgroundColor(enabled ? 0xFF15181C : 0xFF0E0F12);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.topMargin = dp(1.0F);
            rl.setLayoutParams(rp);
            // The row listener gets the bin key and its current enabled state.
            rl.setOnClickListener(new ToggleClickListener(binKey,this, enabled));
            rl.addView(createValueView((enabled ? "✓ " : "✕ ") + DashForgeUtils.formatFixed(UnitConverter.toDisplayTemp(this, bk,false), 0),
                    enabled ? 0xFFE8EAED : 0xFF6B7178, 1f, false));
            // The curve and baseline values are shown plus one; a NaN stays NaN through the
            // addition.
            rl.addView(createValueView(DashForgeUtils.formatFixed(base3D + 1, 0),
                    0xFFFFFFFF, 1f, false));
            rl.addView(createValueView(DashForgeUtils.formatFixed(be + 1, 0),
                    0xFF8A9099, 1f, false));
            rl.addView(createValueView(Double.isNaN(seTPS) ? "--" : String.format(Locale.US, "%.2f", seTPS),
                    0xFF80CBC4, 1f, false));
            rl.addView(createValueView(String.valueOf(n2),
                    0xFF8A9099, 0.6f, false));
            rl.addView(createValueView(iat,
                    0xFF80CBC4, 1.2f, false));
            rl.addView(createValueView(res,
                    0xFFB0B6BE, 2f, false));
            c.addView(rl);
        }
    }

    /**
     * Zero width plus a weight makes each cell take its share of the row's width.
     */
    public final TextView createValueView(String text, int color, float weight, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text); tv.setTextColor(color); tv.setTextSize(13); tv.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(4.0F); tv.setPadding(pad, pad, pad, pad);
        if (bold) tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, weight); tv.setLayoutParams(p); return tv;
    }
    public final TextView createHeaderView(String text) {
        TextView tv = new TextView(this); tv.setText(text); tv.setTextColor(0xFFFFC107);
        tv.setTextSize(15); tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setPadding(0, dp(14.0F), 0, dp(4.0F)); return tv;
    }
}
