package cc.mibevo.dashforge;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import unnamed.BackgroundTask2;
import unnamed.ChartView4;
import unnamed.DashForgeUtils;
import unnamed.ForgeBaseActivity;
import unnamed.SplitActionRow;
import unnamed.SyncUtil;
import unnamed.TableData;
import unnamed.TableFiles;
import unnamed.TuneUtil;

/**
 * Two captured engine starts side by side, opened from Starts with their files in the "a" and "b"
 * extras: both starts' traces on one chart (A grey and green, B blue and orange) and a summary of
 * how they differ. The files are read off the UI thread (BackgroundTask2 1).
 */
public class CompareActivity extends ForgeBaseActivity {
    public static final int mode;
    /** Colour of the first trace; the others follow in the chart's own order. */
    public static final int initialOffset;

    static {
        mode = 0;
        initialOffset = -2039584;
    }

    public ChartView4 chart;
    public TextView summaryView;

    /** "min–max" of a start's AFR, or a dash when the capture has none. */
    public static String afrRangeText(Context context, Map settings) {
        String min = TableFiles.getValue("afrMin", settings);
        if (min == null || min.equals("NaN")) {
            return "—";
        }
        return min + "–" + TableFiles.getValueOrDefault("afrMax", settings);
    }

    /** One start's readout at the touched time: rpm and AFR. */
    public static String formatCell(String tag, TableData data, float time) {
        int index = Math.max(0, SyncUtil.binarySearchFloor(data.values[0], data.selectedIndex, time));
        if (index >= data.selectedIndex) {
            return tag + " —";
        }
        float afr = data.values[2][index];
        return String.format(Locale.US, "%s %.0f rpm  AFR %s", tag, data.values[1][index], Float.isNaN(afr) ? "—" : String.format(Locale.US, "%.1f", afr));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String a = getIntent().getStringExtra("a");
        String b = getIntent().getStringExtra("b");

        SplitActionRow bar = attachToolbar((a == null ? "?" : DashForgeUtils.displayName(new File(a).getName())) + "  ·  " + (b == null ? "?" : DashForgeUtils.displayName(new File(b).getName())));
        summaryView = StartViewActivity.chartScreen(this, bar, chart = new ChartView4(this));
        new Thread(new BackgroundTask2((Object) this, (Serializable) a, (Serializable) b, summaryView, chart, 1), "compare-read").start();
    }
}
