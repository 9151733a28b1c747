package cc.mibevo.dashforge;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.ActionClickListener;
import unnamed.CacheState;
import unnamed.ChartView3;
import unnamed.CrankingSettingsHolder;
import unnamed.CurveSettings;
import unnamed.DashPrefs;
import unnamed.FileScanHelper;
import unnamed.ForgeBaseActivity;
import unnamed.OptimizerClickListener;
import unnamed.TuneUtil;
import unnamed.UnitConverter;

/**
 * Starts → optimizer. For the cranking or the afterstart curve and one coolant bin, plots the
 * captured starts (the table value each ran with against its crank time) with the fitted curve,
 * marks the tune's current value, and says which way to move it.
 */
public class OptimizerActivity extends ForgeBaseActivity {

    /** The labels the curves go by when the tune doesn't name them. */
    public static final String[] FAMILY_LABELS = {"Cranking PW %", "Afterstart %"};

    /** 0 = cranking, 1 = afterstart. */
    public int selectedFamily;
    /** Index into bins. */
    public int selectedBin;
    /** The tune's cranking curves, or null when its definition has none. */
    public CrankingSettingsHolder tuneSet;
    /** The captured starts, and the coolant bins the selected curve has starts for. */
    public ArrayList runs = new ArrayList();
    public ArrayList bins = new ArrayList();
    public boolean destroyed;
    public LinearLayout familyRow;
    public LinearLayout binRow;
    public ChartView3 chart;
    public TextView summaryView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(TuneUtil.getStringOrFallback(this, 3325));
        LinearLayout root = createScrollContent();
        tuneSet = CrankingSettingsHolder.resolveCrankingSettings(this);

        familyRow = new LinearLayout(this);
        familyRow.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(familyRow);
        HorizontalScrollView binScroll = new HorizontalScrollView(this);
        binRow = new LinearLayout(this);
        binRow.setOrientation(LinearLayout.HORIZONTAL);
        binScroll.addView(binRow);
        root.addView(binScroll);

        chart = new ChartView3(this);
        LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(240.0f));
        chartParams.topMargin = dp(8.0f);
        root.addView(chart, chartParams);
        summaryView = addText(root, "\u2026", 14.0f, 0xFFE8EAED);
        // Opening the table needs the tune's curves.
        if (tuneSet != null) {
            addFullButton(root, TuneUtil.getStringOrFallback(this, 3327)).setOnClickListener(new ActionClickListener(7, this));
        }

        final OptimizerActivity self = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList loaded = CacheState.loadRuns(FileScanHelper.getStartsFolder(self));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            runs = loaded;
                            refresh();
                        }
                    }
                });
            }
        }, "optimizer-runs").start();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    public final String familyLabel(int family) {
        return tuneSet != null ? tuneSet.tableFor(family).title : FAMILY_LABELS[family];
    }

    /** Rebuilds the curve and bin choices for the selected curve, then the chart. */
    public final void refresh() {
        familyRow.removeAllViews();
        for (int family = 0; family < 2; family++) {
            Button b = choiceButton(familyLabel(family), family == selectedFamily);
            b.setOnClickListener(new OptimizerClickListener(this, family, 0));
            familyRow.addView(b);
        }
        bins = CacheState.uniqueRpmBins(selectedFamily, runs);
        if (selectedBin >= bins.size()) {
            selectedBin = 0;
        }
        binRow.removeAllViews();
        boolean metric = UnitConverter.isMetric(this, "gauge.coolant");
        for (int i = 0; i < bins.size(); i++) {
            Button b = choiceButton(CacheState.formatRounded((Double) bins.get(i), metric), i == selectedBin);
            b.setOnClickListener(new OptimizerClickListener(this, i, 1));
            binRow.addView(b);
        }
        updateChart();
    }

    /** Fits the starts of the selected curve and bin, and shows the fit and the advice. */
    public final void updateChart() {
        for (int i = 0; i < binRow.getChildCount(); i++) {
            styleChoice((Button) binRow.getChildAt(i), i == selectedBin);
        }
        chart.label = familyLabel(selectedFamily);
        if (bins.isEmpty()) {
            chart.xValues = null;
            chart.yValues = null;
            chart.hasCurve = false;
            chart.invalidate();
            summaryView.setText(TuneUtil.getStringOrFallback(this, 3315));
            return;
        }
        double bin = (Double) bins.get(selectedBin);
        CurveSettings fit = CacheState.fitCurve(runs, selectedFamily, bin);
        chart.xValues = fit.values;
        chart.yValues = fit.times;
        chart.hasCurve = fit.fitted;
        chart.quadraticCoef = fit.quadTerm;
        chart.linearCoef = fit.linearTerm;
        chart.constantCoef = fit.constTerm;
        // The tune's value at this bin, from the curves the dash last read.
        double current = DashPrefs.lookupCurve(bin, selectedFamily);
        chart.referenceX = current;
        chart.invalidate();
        String advice = CacheState.describeCorrection(this, fit, selectedFamily, current,
                UnitConverter.isMetric(this, "gauge.coolant"), DashPrefs.dashModel);
        summaryView.setText(advice != null ? advice : "");
    }

    public final Button choiceButton(String text, boolean selected) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setMinHeight(dp(48));
        b.setMinimumHeight(dp(48));
        b.setPadding(dp(10), dp(2), dp(10), dp(2));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.rightMargin = dp(6);
        b.setLayoutParams(p);
        styleChoice(b, selected);
        return b;
    }

    /** The chosen button is filled green; the others stay dark. */
    public final void styleChoice(Button b, boolean selected) {
        b.setTextColor(selected ? 0xFF0A0C0E : 0xFF9AA0A6);
        b.setBackground(buildButtonBackground(this, selected ? 0xFF3DDC84 : 0xFF20262E));
    }
}
