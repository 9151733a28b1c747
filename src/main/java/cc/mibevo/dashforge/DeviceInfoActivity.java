package cc.mibevo.dashforge;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.Dashboard;
import unnamed.DashPrefs;
import unnamed.DashStore;
import unnamed.DeviceInfoActionListener;
import unnamed.FileUtil2;
import unnamed.ForgeBaseActivity;
import unnamed.MediaLayout;
import unnamed.MultiCallback;
import unnamed.TaskRunnable3;
import unnamed.ThemeColors;
import unnamed.TuneUtil;
import unnamed.WaveAnimator;

/**
 * Diagnostics → Device info. Renders a dashboard with moving test values and shows the frame rate
 * it reaches on this device, above a report of the device's display, sensors and memory that can be
 * copied or shared.
 */
public class DeviceInfoActivity extends ForgeBaseActivity {

    public static final int NONE = 0;

    /** Title of the dashboard under test, shown in the frame-rate line. */
    public String gaugeTitle = "";
    /** Hardware acceleration of the window, as text, for the report. */
    public String dashName = "";
    public String report = "";
    public TextView summaryView;
    public TextView reportView;
    public FrameLayout gaugeFrame;
    public Dashboard gaugeView;
    public WaveAnimator animator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(TuneUtil.getStringOrFallback(this, 2277));
        LinearLayout root = createScrollContent();

        gaugeFrame = new FrameLayout(this);
        gaugeFrame.setBackgroundColor(0xFF000000);
        root.addView(gaugeFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(220.0f)));
        summaryView = addText(root, "", 14.0f, -6643546);

        addFullButton(root, TuneUtil.getStringOrFallback(this, 1257)).setOnClickListener(new DeviceInfoActionListener(this, 0));
        addFullButton(root, TuneUtil.getStringOrFallback(this, 1258)).setOnClickListener(new DeviceInfoActionListener(this, 1));
        addFullButton(root, TuneUtil.getStringOrFallback(this, 1259)).setOnClickListener(new DeviceInfoActionListener(this, 2));

        reportView = addText(root, "", 11.5f, -3222310);
        reportView.setTypeface(Typeface.MONOSPACE);
        reportView.setTextIsSelectable(true);

        loadGauge(DashPrefs.currentDashId(this), TuneUtil.getStringOrFallback(this, 1262));
        // After the first layout, so the window can say whether it is hardware accelerated.
        reportView.post(new TaskRunnable3(18, this));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (animator != null && gaugeView != null) {
            animator.start(gaugeView);
        }
    }

    @Override
    public void onPause() {
        if (animator != null) {
            animator.started = false;
        }
        super.onPause();
    }

    public final void showMessage(String message) {
        showToast(message);
    }

    /** Replaces the dashboard under test and starts measuring its frame rate. */
    public final void loadGauge(String dashId, String title) {
        if (animator != null) {
            animator.started = false;
        }
        gaugeFrame.removeAllViews();
        gaugeView = null;
        gaugeTitle = title;
        Dashboard view = new Dashboard(this);
        try {
            view.setLayout((MediaLayout) DashStore.loadDashboard(this, dashId).target, dashId);
        } catch (Throwable e) {
            summaryView.setText(title + ": " + e.getMessage());
            return;
        }
        view.setPalette(ThemeColors.load(this), false);
        gaugeFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gaugeView = view;
        animator = new WaveAnimator(getWindowManager().getDefaultDisplay().getRefreshRate(), new MultiCallback(5, this));
        animator.start(view);
    }

    /** The device report; the window's hardware acceleration goes in from dashName. */
    public final String buildInstructions() {
        return FileUtil2.buildDeviceReport(this, dashName);
    }

    /** What is copied or shared: the frame-rate line of the last measurement, then the device report. */
    public final String buildReport() {
        CharSequence rate = summaryView.getText();
        return rate.length() == 0 ? report : rate + "\n\n" + report;
    }
}
