/*
 * Loads a recorded data log, picks the best rising-RPM pull in it, and charts the power and torque
 * computed over that pull, with a text summary of the run's conditions below the chart. onCreate
 * builds the toolbar, chart and summary. It then either loads the log named in the intent or
 * starts a listing. analyzePull reads logData, which must already be filled, and stores the chosen
 * range and its flags on the activity. It then builds analysis and result, feeds the chart and
 * calls updateSummary, which reads all of those fields. startRun is separate: it uploads a run's
 * tune behind a blocking progress dialog.
 */
package cc.mibevo.dashforge;

import android.content.Context;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.ShareFetcher;
import unnamed.ChartView2;
import unnamed.CrankingSettingsHolder;
import unnamed.DriveSignalSeries;
import unnamed.DynoClickListener;
import unnamed.DynoRun;
import unnamed.EcuConfig;
import unnamed.ForgeBaseActivity;
import unnamed.LogFile;
import unnamed.MultiCallback;
import unnamed.PowerCurveBuilder;
import unnamed.RamHold;
import unnamed.ResultListener;
import unnamed.SplitActionRow;
import unnamed.TaskRunnable2;
import unnamed.TuneTransfer;
import unnamed.TuneUtil;
import unnamed.UnitConverter;
import unnamed.VehicleParams;

public class DynoActivity extends ForgeBaseActivity implements ResultListener {
  public static final int NONE = 0;

  public ChartView2 chart;
  public TextView summaryView;
  public TextView titleView2;

  public VehicleParams settings;
  public String logPath, sessionName;

  public LogFile logData;
  /**
   * Row indices of the chosen pull as {start, endExclusive}, or null when no pull qualified.
   */
  public int[] range;
  public DriveSignalSeries analysis;
  public PowerCurveBuilder result;

  /**
   * These hold the actual RPM at the pull's first and last rows, not the configured band limits;
   * redline is the preference value, or the log's maximum RPM when that preference is unset.
   */
  public double startRpm, endRpm;
  public double redline;
  public boolean coversBand, measured, stable;

  @Override
  public final DashFeature getExtraConfig() { return DashFeature.DYNO; }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The base class may already have decided to finish; nothing is built in that case.
    if (isFinishing()) return;

    settings = new VehicleParams();
    settings.load(this);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.BLACK);

    SplitActionRow row = attachToolbar(TuneUtil.getStringOrFallback(this, 1889));
    titleView2 = headerView;
    row.addView(addButton(TuneUtil.getStringOrFallback(this, 1891), new DynoClickListener(this, 0)));
    row.addView(addButton(TuneUtil.getStringOrFallback(this, 1892), new DynoClickListener(this, 1)));
    row.addView(addButton(TuneUtil.getStringOrFallback(this, 1893), new DynoClickListener(this, 2)));
    row.addView(addButton(TuneUtil.getStringOrFallback(this, 1894), new DynoClickListener(this, 3)));
    row.addView(addButton(TuneUtil.getStringOrFallback(this, 1896), new DynoClickListener(this, 4)));
    row.addView(addButton(TuneUtil.getStringOrFallback(this, 1897), new DynoClickListener(this, 5)));
    row.addView(addButton(TuneUtil.getStringOrFallback(this, 1898), new DynoClickListener(this, 6)));

    root.addView(row);

    chart = new ChartView2(this);
    // Zero height with weight 1 makes the chart take all vertical space left between the toolbar
    // row and the summary text.
    chart.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
    root.addView(chart);

    summaryView = new TextView(this);
    summaryView.setTextColor(0xFF9AA0A6);
    summaryView.setTextSize(13f);
    summaryView.setPadding(dp(12), dp(6), dp(12), dp(10));
    root.addView(summaryView);

    setContentView(root);

    logPath = getIntent().getStringExtra("log");
    sessionName = getIntent().getStringExtra("name");

    // Without a "log" extra, no analysis runs yet: the summary shows a prompt and a listing is
    // started instead.
    if (logPath != null) {
      loadLog(logPath, sessionName);
    } else {
      summaryView.setText(TuneUtil.getStringOrFallback(this, 1899));
      LogFile.startListing(new MultiCallback(13, this), this, new ShareFetcher(this, 1), TuneUtil.getStringOrFallback(this, 1900));
    }
  }

  public final void loadLog(String path, String name) {
  	// Path and name are kept so the title set later by updateSummary shows this session; the text
  	// is reset to grey in case showStatus had turned it amber.
  	logPath = path;
  	sessionName = name;
    summaryView.setTextColor(0xFF9AA0A6);
    summaryView.setText(TuneUtil.formatText(this, 1901, (name == null ? TuneUtil.getStringOrFallback(this, 1902) : name)));
    new Thread(new TaskRunnable2(22, this, path, false)).start();
  }

  /**
   * Amber text marks a problem state; updateSummary and loadLog set grey for normal output.
   */
  public final void showStatus(String reason) {
    summaryView.setTextColor(0xFFE8C65A);
    summaryView.setText(reason);
  }

  public final void updateSummary() {
  	// analysis must be non-null whenever result is, which analyzePull guarantees by building
  	// analysis first.
  	if (result == null) return;
  	String speedSource;

  	if (analysis.hasVss) speedSource = String.format(java.util.Locale.US, "VSS×%.1f→GPS", analysis.scale);
  	else speedSource = TuneUtil.getStringOrFallback(this, 1908);

  	String sync;

  	if (!analysis.hasGps) sync = TuneUtil.getStringOrFallback(this, 1909);
  	else if (analysis.gpsLagSeconds > 0) sync = TuneUtil.formatText(this, 1910, analysis.gpsLagSeconds);
  	else sync = TuneUtil.getStringOrFallback(this, 1911);

		double pk = PowerCurveBuilder.hpToKw(result.maxPower, UnitConverter.isMetric(this, "dyno.power")),
			tk = PowerCurveBuilder.ftLbToNm(result.maxTorque, UnitConverter.isMetric(this, "dyno.torque"));

		String crank = TuneUtil.getStringOrFallback(this, settings.crankEnabled ? 1842 : 1843);
  	StringBuilder st = new StringBuilder();
    st.append(String.format(java.util.Locale.US, "%s: %.0f %s @ %.0f  ·  %.0f %s @ %.0f", crank, pk,
        	PowerCurveBuilder.unitSuffix(UnitConverter.isMetric(this, "dyno.power")), result.maxPowerBin,
          tk, UnitConverter.isMetric(this, "dyno.torque") ? "N·m" : "lb·ft", result.maxTorqueBin));

    boolean tempBelowOptimal = false;

    // A NaN mean temperature leaves the temperature out entirely; a mean below 80 also counts as a
    // problem for the text colour.
    if (!Double.isNaN(result.meanTemperature)) {
    	if (result.meanTemperature < 80) tempBelowOptimal = true;

    	if (tempBelowOptimal) st.append(TuneUtil.formatText(this, 1912, result.meanTemperature));
    	else st.append(TuneUtil.formatText(this, 1913, result.meanTemperature));
    }

    st.append("  ·  ").append(speedSource).append("  ·  ").append(sync);

    if (result.sampleCount > 0) {
    	st.append(TuneUtil.formatText(this, 1914, result.sampleCount));
    }

    st.append(TuneUtil.formatText(this, 1915,
    		startRpm, endRpm, redline, TuneUtil.getStringOrFallback(this, coversBand ? 1916 : 1917)));

    if (measured) st.append(TuneUtil.getStringOrFallback(this, stable ? 1918 : 1919));

    // When this preference is false, an extra note is inserted after the mass and the summary
    // turns amber.
    boolean setupConfigured = getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("dyno_profileSet", false);

    String correction;

    // Correction 0 gets its own label; 1 is shown as SAE, 2 as DIN and any other value as raw with
    // the density ratio, unless result.densityMode is 0.
    if (settings.correction == 0) {
      correction = TuneUtil.getStringOrFallback(this, 1920);
    }
    else
    {
    	if (result.densityMode != 0)
    		correction = String.format(java.util.Locale.US, "%s ×%.3f",
    				settings.correction == 1 ? "SAE" : (settings.correction == 2 ? "DIN" : "raw"), result.densityRatio);
    	else correction = TuneUtil.getStringOrFallback(this, 1921);
    }

    st.append(TuneUtil.formatText(this, 1922,
    		result.airDensity, settings.massKg, (setupConfigured ? "" : TuneUtil.getStringOrFallback(this, 1923)),
    		settings.cdA, correction));

    // Any one of these four conditions colours the whole summary amber.
    boolean problem = !coversBand || (measured && !stable) || !setupConfigured || tempBelowOptimal;
    summaryView.setTextColor(problem ? 0xFFE8C65A : 0xFF9AA0A6);
    summaryView.setText(st.toString());

    titleView2.setText(TuneUtil.formatText(this, 1890, (sessionName != null ? sessionName : "")));
  }

  public static void startRun(DynoActivity activity, DynoRun run) {
    EcuConfig ecu = RamHold.loadPageMap(activity);
    // On a conflict the run is wrapped in a task and handed to askBeforeOpen, and no upload starts
    // here.
    if (RamHold.conflictsWithHold(ecu, RamHold.buildPageIds(ecu))) {
      RamHold.askBeforeOpen(activity, ecu, new TaskRunnable2(23,activity, run, false), null, RamHold.buildPageIds(ecu));
      return;
    }
    final ProgressDialog progressBar = new ProgressDialog(activity);
    progressBar.setTitle(TuneUtil.getStringOrFallback(activity, 1930));
    progressBar.setMessage(TuneUtil.getStringOrFallback(activity, 1931));
    // The dialog cannot be dismissed by the user; it is passed with the run into the upload's
    // completion callback.
    progressBar.setCancelable(false);
    progressBar.show();
    TuneTransfer.upload(activity, "tune @ " + run.label, true, null,
    		new CrankingSettingsHolder(10, activity, progressBar, run, false));
  }


  /** The vehicle profile dialog saved new parameters: the pull is worked out again with them. */
  @Override
  public void onResult(int segIndex, String text) {
    settings.load(this);
    analyzePull(this);
  }

  @Override
  public void onData(byte[] data) {
  }

  @Override
  public void onError(String message) {
  }

  /**
   * Scans the log for candidate pulls, ranks them and keeps the best; each later stage can stop
   * with a status message, and the chart is cleared when building fails.
   */
  public static void analyzePull(DynoActivity activity) {

  	if (activity.logData == null) return;

    float[] rpm = activity.logData.getColumnData("rpm");
    float[] tps = activity.logData.getChannelData("tps");
    float[] vss = activity.logData.getChannelData("vss");

    // The first column is treated as a running position: a pull must gain at least 1.5 in it
    // between its end rows.
    float[] speed246 = ((activity.logData.columnData.length > 0) ? (float[]) activity.logData.columnData[0] : null);

    int[] bestPull;
    // Missing RPM or first column, or fewer than 6 rows, means no pull.
    if (rpm == null || speed246 == null || activity.logData.rowCount < 6) {
    	bestPull = null;
    }
    else {
	    int n = activity.logData.rowCount;

	    double fallbackRedline = 0;

	    // The fallback redline is the highest non-NaN RPM in the log.
	    for (int i = 0; i < n; i++) {
	      if (Double.isNaN(rpm[i])) continue;
	      if (rpm[i] > fallbackRedline) fallbackRedline = rpm[i];
	    }

	    double redline = activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("dyno_redline", 0);
	    if (redline <= 0) redline = fallbackRedline;

	    // With the defaults, a redline of 7000 gives a required band of 4200 to 6300 RPM; a gear
	    // tolerance of 8 becomes 0.08.
	    double startRpm = redline * activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getFloat("dyno_startFrac", 0.6f);
	    double endRpm = redline * activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getFloat("dyno_endFrac", 0.9f);
	    double gearTol = activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getFloat("dyno_gearTol", 8f) / 100.0;

	    final java.util.ArrayList<int[]> pulls = new java.util.ArrayList<>();
	    final double gap = 150;
	    int i = 0;
	    // A segment starts at any non-NaN sample of at least 1000 RPM. It extends while RPM stays
	    // within 150 below its running peak, and a NaN ends it. For example, 3000, 3500, 3400,
	    // 4200 stays one segment, because 3400 ≥ 3500 − 150.
	    while (i < n) {
	      if (Double.isNaN(rpm[i]) || rpm[i] < 1000) { i++; continue; }
	      int lo = i;
	      double peak = rpm[i];
	      int j = i + 1, hi = i;
	      while (j < n && !Double.isNaN(rpm[j]) && rpm[j] >= peak - gap) {
	        if (rpm[j] > peak) peak = rpm[j];
	        hi = j;
	        j++;
	      }

	      // The rise is measured between the end rows, not to the peak, so a segment that sags at
	      // its end counts a smaller rise.
	      double deltaRpm = rpm[hi] - rpm[lo];
	      double distanceBetweenPoints = speed246[hi] - speed246[lo];

	      double medianTps = Double.NaN;
	      if (tps != null && hi > lo) {
	        float[] t = new float[hi - lo];
	        int m = 0;
	        for (int k = lo; k < hi; k++) if (!Double.isNaN(tps[k])) t[m++] = tps[k];
	        // This is the upper median of the non-NaN throttle values; the last row hi is
	        // excluded.
	        if (m != 0) { java.util.Arrays.sort(t, 0, m); medianTps = t[m / 2]; }
	      }
	      // throttle unknown or opened past 15
	      boolean h = Double.isNaN(medianTps) || medianTps > 15.0;
	      // A segment qualifies when it rises at least 1200 RPM, gains at least 1.5 in the first
	      // column, and has unknown throttle or a median above 15.
	      if (deltaRpm >= 1200 && distanceBetweenPoints >= 1.5 && h) pulls.add(new int[]{lo, hi});
	      // Scanning resumes after the segment, or one row on when the segment is a single sample.
	      i = (hi > lo) ? hi + 1 : i + 1;
	    }

	    if (pulls.isEmpty()) {
	    	bestPull = null;
	    }
	    else {

		    int best = -1, bestTier = -1;
		    double bestSpan = -1;
		    for (int p = 0; p < pulls.size(); p++) {
		      int lo = pulls.get(p)[0], hi = pulls.get(p)[1];
		      boolean coversBand = rpm[lo] <= startRpm && rpm[hi] >= endRpm;
		      boolean[] measuredStable = evaluateGear(rpm, vss, tps, lo, hi, gearTol);
		      boolean measured = measuredStable[0], stable = measuredStable[1];
		      // Tier 2 covers the band and has no failed gear check, tier 1 covers it with an
		      // unstable ratio, and tier 0 misses it. Within a tier the wider span wins, and on
		      // equal spans the earlier pull stays because the comparison is strict.
		      int tier = (!coversBand) ? 0 : ((!measured || stable) ? 2 : 1);
		      double span = rpm[hi] - rpm[lo];
		      if (tier > bestTier || (tier == bestTier && span > bestSpan)) { best = p; bestTier = tier; bestSpan = span; }
		    }
		    int lo = pulls.get(best)[0], hi = pulls.get(best)[1];
		    // The loop kept only the index, so the flags are computed again for the winner.
		    boolean coversBand = rpm[lo] <= startRpm && rpm[hi] >= endRpm;
	      boolean[] measuredStable = evaluateGear(rpm, vss, tps, lo, hi, gearTol);
		    boolean measured = measuredStable[0], stable = measuredStable[1];

		    activity.startRpm = rpm[lo];
		    activity.endRpm = rpm[hi];
		    activity.redline = redline;
		    activity.coversBand = coversBand;
		    activity.measured = measured;
		    activity.stable = stable;

		    // The end is made exclusive, so the last row of the pull is included by the builders
		    // below.
		    bestPull = new int[]{lo, hi + 1};

	    }
    }

    activity.range = bestPull;

    if (activity.range == null) {
      activity.showStatus(TuneUtil.getStringOrFallback(activity, 1904));
      return;
    }

    activity.analysis = DriveSignalSeries.build(activity.logData, activity.range[0],activity.range[1], activity.settings);
    if (!activity.analysis.valid) {
      activity.chart.setData(null, UnitConverter.isMetric(activity, "dyno.power"), UnitConverter.isMetric(activity, "dyno.torque"));
      activity.showStatus(TuneUtil.getStringOrFallback(activity, 1905));
      return;
    }

    // The ratio is saved only when GPS is present and the ratio is positive.
    if (activity.analysis.hasGps && activity.analysis.gearRatio > 0)
    	activity.settings.saveLastK(activity, activity.analysis.gearRatio);

    activity.result = PowerCurveBuilder.build(activity.logData, activity.range[0], activity.range[1],activity.analysis, activity.settings);
    // Fewer than two bins cannot form a curve; the message gains an extra note when there is no
    // GPS.
    if (activity.result.binKeys == null || activity.result.binKeys.length < 2) {
      activity.chart.setData(null, UnitConverter.isMetric(activity, "dyno.power"), UnitConverter.isMetric(activity, "dyno.torque"));
      activity.showStatus(TuneUtil.formatText(activity, 1906,
      		(!activity.analysis.hasGps ? TuneUtil.getStringOrFallback(activity, 1907) : "")));
      return;
    }
    // The chart is filled before updateSummary so both describe the same result.
    activity.chart.setData(DynoRun.fromRun(activity.result, null, activity.sessionName, 0L, UnitConverter.isMetric(activity, "dyno.power")), UnitConverter.isMetric(activity, "dyno.power"), UnitConverter.isMetric(activity, "dyno.torque"));
    activity.updateSummary();
  }

  /**
   * Returns {measured, stable}. Too few usable samples gives {false, true}, so the pull is not
   * marked down in ranking. Otherwise the RPM/VSS ratio counts as stable when its spread over its
   * median is within tol. For example, ratios 40, 41, 42, 43 have median 42 and spread 3, and 3 /
   * 42 ≈ 0.071 is stable at 0.08.
   */
  public static boolean[] evaluateGear(float[] rpm, float[] vss, float[] tps,int lo, int hi, double tol) {
    if (vss == null) return new boolean[]{false, true};

    java.util.ArrayList<Double> k = new java.util.ArrayList<>();

    for (int i = lo; i <= hi; i++) {
      // Written as a negation so that NaN speeds are skipped too; samples with a known throttle of
      // 60 or below are also skipped.
      if (!(vss[i] > 3)) continue;
      if (Double.isNaN(rpm[i])) continue;
      if (tps != null && !Double.isNaN(tps[i]) && tps[i] <= 60) continue;
      k.add((double) (rpm[i] / vss[i]));
    }
    if (k.size() < 4) return new boolean[]{false, true};            // too few samples

    java.util.Collections.sort(k);
    double med = k.get(k.size() / 2), lo2 = k.get(0), hi2 = k.get(k.size() - 1);
    boolean stable = med > 0 && ((hi2 - lo2) / med) <= tol;
    return new boolean[]{true, stable};
  }
}
