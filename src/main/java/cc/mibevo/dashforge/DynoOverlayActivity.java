/*
 * Shows the saved dyno runs as a checklist under a shared chart so chosen pulls can be compared.
 * onResume reloads the runs from LapStorage and selects any run not seen before, then refreshViews
 * rebuilds the chart series, the row list and the summary from the entries list and the selection
 * sets. The baseline run id kept by LapStorage drives the star mark, the peak-power deltas, the
 * TPS dimming and the summary name. backupThenRun first waits on RamHold's check, then shows a
 * progress dialog and uploads a backup tune before anything else happens.
 */
package cc.mibevo.dashforge;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import unnamed.ActionClickListener4;
import unnamed.ChartView2;
import unnamed.ClickHandler;
import unnamed.CrankingSettingsHolder;
import unnamed.DynoRun;
import unnamed.DynoSheetClickListener;
import unnamed.EcuConfig;
import unnamed.ForgeBaseActivity;
import unnamed.LapStorage;
import unnamed.OverlayRunnable;
import unnamed.PowerCurveBuilder;
import unnamed.RamHold;
import unnamed.SplitActionRow;
import unnamed.OfflineResult;
import unnamed.TuneTransfer;
import unnamed.TuneUtil;
import unnamed.TuneUtils;
import unnamed.UnitConverter;
import unnamed.VehicleParams;

/** Graph the selected dyno runs together (power/torque vs RPM) to compare pulls. */
public class DynoOverlayActivity extends ForgeBaseActivity {
	@Override
	public final DashFeature getExtraConfig() {
		return DashFeature.DYNO;
	}

	/**
	 * Line colours are given by a run's position among the selected runs, so they wrap after
	 * eight; for example the ninth selected run reuses the first colour.
	 */
	public static final int[] COLORS = {0xFFFF7A3D, 0xFF35C2DD, 0xFFA98CFF, 0xFF46B34C, 0xFFE0B341, 0xFFF0698A, 0xFF5B8DEF, 0xFFB0BEC5};

	public TextView summaryText;
	public Button toggleButton, unitButton;
	public ChartView2 chart;
	public LinearLayout rowContainer;

	/**
	 * Holds DynoRun objects. It is replaced on each resume, so other code must not keep a
	 * reference to the old list.
	 */
	public ArrayList entries = new ArrayList();
	public VehicleParams analytics;
	/**
	 * Holds run ids, not labels. seenNames records every id met so far, so a run is auto-selected
	 * only the first time it appears. A run the user unticks stays unticked across resumes.
	 */
	public final HashSet selectedNames = new HashSet();
	public final HashSet seenNames = new HashSet();
	/**
	 * Chooses the toggle button's label and whether the chart draws its right axis.
	 */
	public boolean powerMode = true;

	/**
	 * Looks the baseline id up across all loaded runs, selected or not, and returns that run's
	 * label. Returns null when there is no entry with that id, including when the list is empty.
	 */
	public final String currentRunName() {
		String id = LapStorage.getVdBaseline(this);
		for ( int i = 0, n = entries.size(); i < n; i++ ) {
			DynoRun e = (DynoRun) entries.get(i);
			if ( e.id.equals(id) ) return e.label;
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base class may already have called finish during its own onCreate. Stopping here
		// avoids building views for an activity that is closing.
		if ( isFinishing() ) return;
		analytics = new VehicleParams();
		analytics.load(this);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFF000000);

		SplitActionRow bar = attachToolbar(TuneUtil.getStringOrFallback(this, 1836));
		bar.addView(addButton(TuneUtil.getStringOrFallback(this, 1837), new DynoSheetClickListener(this, 0)));
		// All four toolbar buttons share one listener class and differ only by the index passed, 0
		// to 3. The toggle and unit buttons are kept in fields so their labels can be changed
		// later.
		toggleButton = addButton(TuneUtil.getStringOrFallback(this, powerMode ? 1847 : 1848), new DynoSheetClickListener(this, 1));
		bar.addView(toggleButton);
		unitButton = addButton(unitLabel(), new DynoSheetClickListener(this, 2));
		bar.addView(unitButton);
		bar.addView(addButton(TuneUtil.getStringOrFallback(this, 1838), new DynoSheetClickListener(this, 3)));
		root.addView(bar);

		chart = new ChartView2(this);
		// Height 0 with weights 1.2 and 1 splits the free vertical space between chart and list at
		// about 55% to 45%.
		chart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1.2f));
		root.addView(chart);

		ScrollView scroll = new ScrollView(this);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1));
		rowContainer = new LinearLayout(this);
		rowContainer.setOrientation(LinearLayout.VERTICAL);
		rowContainer.setPadding(dp(8), dp(4), dp(8), dp(8));
		scroll.addView(rowContainer);
		root.addView(scroll);

		summaryText = new TextView(this);
		summaryText.setTextColor(0xFF9AA0A6);
		summaryText.setTextSize(12);
		summaryText.setPadding(dp(12), dp(4), dp(12), dp(8));
		root.addView(summaryText);

		setContentView(root);
	}

	@Override
	public final void onResume() {
		super.onResume();
		analytics.load(this);
		// The analytics load and run list are reread here, not in onCreate, so changes made in
		// other screens show when the user returns.
		entries = LapStorage.loadDynoRuns(this);
		for ( Object element : entries ) {
			DynoRun run = (DynoRun) element;
			if ( seenNames.add(run.id) ) selectedNames.add(run.id);
		}
		refreshViews();
	}

	/**
	 * Keeps the order of entries, which fixes each selected run's colour index.
	 */
	public final ArrayList selectedRuns() {
		ArrayList runs = new ArrayList();
		for ( Object element : entries ) {
			DynoRun entry = (DynoRun) element;
			if ( selectedNames.contains(entry.id) ) runs.add(entry);
		}
		return runs;
	}

	public final String unitLabel() {
		return ( UnitConverter.isMetric(this, "dyno.power") ? "kW" : "hp" ) + " / " + ( UnitConverter.isMetric(this, "dyno.torque") ? "N·m" : "lb·ft" );
	}

	/**
	 * The TPS reference is the baseline run's average TPS when the baseline is selected and has
	 * one. Otherwise it is the highest average among the selected runs, and it stays NaN if no
	 * selected run has a value.
	 */
	public final void refreshViews() {
		ArrayList runs = selectedRuns();
		int[] lineColors = new int[runs.size()];
		int[] lineAlphas = new int[runs.size()];

		// find baseline avg TPS for comparison
		String baselineId = LapStorage.getVdBaseline(this);
		double baselineTps = Double.NaN;
		for ( Object element : runs ) {
			DynoRun r = (DynoRun) element;
			if ( r.id.equals(baselineId) && !Double.isNaN(r.avgTps) ) {
				baselineTps = r.avgTps;
				break;
			}
		}
		// otherwise use the highest avg TPS among the selected runs
		if ( Double.isNaN(baselineTps) ) {
			for ( Object element : runs ) {
				DynoRun r = (DynoRun) element;
				if ( !Double.isNaN(r.avgTps) ) {
					if ( Double.isNaN(baselineTps) || r.avgTps > baselineTps ) baselineTps = r.avgTps;
				}
			}
		}

		boolean anyMismatch = false;
		// Dimming compares the absolute TPS difference with 15. For example, a reference of 90 and
		// a run average of 70 differ by 20, so that run is drawn at alpha 90 and the summary gets
		// the mismatch text.
		for ( int i = 0; i < runs.size(); i++ ) {
			lineColors[i] = COLORS[i % COLORS.length];
			// dim runs whose avg TPS deviates >15% from baseline
			boolean mismatch = !Double.isNaN(baselineTps) && !Double.isNaN(( (DynoRun) runs.get(i) ).avgTps)
					&& Math.abs(( (DynoRun) runs.get(i) ).avgTps - baselineTps) > 15;
			lineAlphas[i] = mismatch ? 90 : 255;
			if ( mismatch ) anyMismatch = true;
		}
		// The chart gets the same list and array order, so colours[i] and alphas[i] belong to
		// series[i].
		chart.series = runs;
		chart.colors = lineColors;
		chart.alphas = lineAlphas;
		chart.metric = UnitConverter.isMetric(this, "dyno.power");
		chart.imperial = UnitConverter.isMetric(this, "dyno.torque");
		chart.showRightAxis = powerMode;
		chart.compact = false;
		chart.invalidate();

		// Rows are rebuilt from scratch each time, so checkbox and swatch state always come from
		// selectedNames.
		rowContainer.removeAllViews();
		if ( entries.isEmpty() ) {
			TextView label = new TextView(this);
			label.setText(TuneUtil.getStringOrFallback(this, 1844));
			label.setTextColor(0xFF9AA0A6);
			label.setTextSize(14);
			label.setPadding(dp(4), dp(10), dp(4), dp(10));
			rowContainer.addView(label);
		} else {
			String baseline = LapStorage.getVdBaseline(this);
			DynoRun baselineEntry = null;
			// Has no break, so if several runs share the baseline id the last one is used.
			for ( Object element : entries ) {
				DynoRun item = (DynoRun) element;
				if ( item.id.equals(baseline) ) baselineEntry = item;
			}
			for ( Object element : entries ) {
				final DynoRun run = (DynoRun) element;
				// A run that is not selected gets index -1 and a grey colour. Its swatch is also
				// shown in a darker grey.
				int selection = runs.indexOf(run);
				int color = selection >= 0 ? lineColors[selection] : 0xFF555C66;

				LinearLayout row = new LinearLayout(this);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(0, dp(6), 0, dp(6));

				CheckBox cb = new CheckBox(this);
				cb.setChecked(selectedNames.contains(run.id));
				cb.setOnClickListener(new ActionClickListener4(this, cb, run, 0));
				row.addView(cb);

				View swatch = new View(this);
				LinearLayout.LayoutParams ssp = new LinearLayout.LayoutParams(dp(14), dp(14));
				ssp.rightMargin = dp(8);
				swatch.setLayoutParams(ssp);
				swatch.setBackgroundColor(selectedNames.contains(run.id) ? color : 0xFF3A424C);
				row.addView(swatch);

				TextView text = new TextView(this);
				text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				double pk = PowerCurveBuilder.hpToKw(run.peakHp, UnitConverter.isMetric(this, "dyno.power"));
				double tq = PowerCurveBuilder.ftLbToNm(run.peakTq, UnitConverter.isMetric(this, "dyno.torque"));
				StringBuilder desc = new StringBuilder();
				desc.append(run.id.equals(LapStorage.getVdBaseline(this)) ? "★ " : "");
				desc.append(run.label).append(String.format(Locale.US, "\n%.0f %s @ %.0f · %.0f %s @ %.0f", pk, PowerCurveBuilder.unitSuffix(UnitConverter.isMetric(this, "dyno.power")), run.peakHpRpm, tq, UnitConverter.isMetric(this, "dyno.torque") ? "N·m" : "lb·ft", run.peakTqRpm));
				// The delta is left out for the baseline row itself and when the baseline peak is
				// 0 or below. A run at 320 against a 300 baseline, with no unit conversion, shows
				// "(+20 …)".
				if ( baselineEntry != null && baselineEntry != run && baselineEntry.peakHp > 0 )
					desc.append(String.format(Locale.US, "  (%+.0f %s)", PowerCurveBuilder.hpToKw(run.peakHp - baselineEntry.peakHp, UnitConverter.isMetric(this, "dyno.power")), PowerCurveBuilder.unitSuffix(UnitConverter.isMetric(this, "dyno.power"))));
				if ( !Double.isNaN(run.avgTps) ) desc.append(String.format(Locale.US, " · %.0f%%", run.avgTps));
				if ( !run.haveGps ) desc.append(TuneUtil.getStringOrFallback(this, 1845));
				// The tune marker is added only when the run names a tune id that TuneUtils still
				// finds.
				if ( run.tuneId != null && run.tuneId.length() > 0 && TuneUtils.tuneExists(this, run.tuneId) ) desc.append(TuneUtil.getStringOrFallback(this, 1846));
				text.setText(desc.toString());
				text.setTextColor(0xFFE8EAED);
				text.setTextSize(13);
				text.setOnClickListener(new ClickHandler(5, this, run));
				row.addView(text);

				rowContainer.addView(row);
			}
		}

		String cur = currentRunName();
		StringBuilder s = new StringBuilder();
		// Starts with the selected and total counts, adds the baseline label and mismatch notice
		// when they apply, and ends with a crank-setting string and the power unit.
		s.append(TuneUtil.formatText(this, 1839, runs.size(), entries.size()));
		if ( cur != null ) s.append(TuneUtil.formatText(this, 1840, cur));
		if ( anyMismatch ) s.append(TuneUtil.getStringOrFallback(this, 1841));
		s.append("  ·  ").append(TuneUtil.getStringOrFallback(this, analytics.crankEnabled ? 1842 : 1843)).append(" ").append(PowerCurveBuilder.unitSuffix(UnitConverter.isMetric(this, "dyno.power")));
		summaryText.setText(s.toString());
	}

	/**
	 * If RamHold reports a conflict, the user is asked first and OverlayRunnable carries the run
	 * and tune so the step can resume; nothing else happens on that path. Otherwise a
	 * non-cancelable progress dialog is shown and a backup named "backup before <label>" is
	 * uploaded. The CrankingSettingsHolder callback receives the dialog, run and tune.
	 */
	public static void backupThenRun(final DynoOverlayActivity ctx, final DynoRun run, final OfflineResult tune) {
		EcuConfig cfg = RamHold.loadPageMap(ctx);
		if ( RamHold.conflictsWithHold(cfg, RamHold.buildPageIds(cfg)) ) {
			RamHold.askBeforeOpen(ctx, cfg, new OverlayRunnable(ctx, run, tune, 0), null, RamHold.buildPageIds(cfg));
			return;
		}
		final ProgressDialog pd = new ProgressDialog(ctx);
		pd.setTitle(TuneUtil.getStringOrFallback(ctx, 1867));
		pd.setMessage(TuneUtil.getStringOrFallback(ctx, 1868));
		pd.setCancelable(false);
		pd.show();
		TuneTransfer.upload(ctx, "backup before " + run.label, true, null, new CrankingSettingsHolder(ctx, pd, run, tune));
	}
}
