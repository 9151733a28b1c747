package cc.mibevo.dashforge;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashMap;

import unnamed.ClickHandler;
import unnamed.DashForgeUtils;
import unnamed.LogFile;
import unnamed.DispatchTask2;
import unnamed.FileScanHelper;
import unnamed.ForgeBaseActivity;
import unnamed.StartsClickListener;
import unnamed.TableFiles;
import unnamed.TuneUtil;
import unnamed.UnitConverter;

/**
 * Menu → Starts. The engine starts that were captured, newest first, a row each with its coolant
 * and how it went; a row opens the start. The list is read off the UI thread and shown 100 rows
 * at a time.
 */
public class StartsActivity extends ForgeBaseActivity {

    public File dataDir;
    /** The listed files, in the order of the rows. */
    public File[] logFiles = new File[0];
    public LinearLayout listLayout;
    public boolean destroyed;
    /** Rows shown so far; the next batch starts at this file. */
    public int shownCount;
    public Button moreButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(TuneUtil.getStringOrFallback(this, 2228));
        LinearLayout root = createScrollContent();
        dataDir = FileScanHelper.getStartsFolder(this);
        listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        root.addView(listLayout);
        // Removed once the listing arrives.
        TextView placeholder = addText(listLayout, "\u2026", 14.0f, -6643546);
        new Thread(new DispatchTask2(13, this, placeholder), "starts-list").start();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /** Adds one row per summary for the next files of logFiles, then a button for the rest. */
    public final void appendRows(String[] rows) {
        if (moreButton != null) {
            listLayout.removeView(moreButton);
            moreButton = null;
        }
        for (int i = 0; i < rows.length && shownCount < logFiles.length; i++) {
            File file = logFiles[shownCount++];
            TextView row = addText(listLayout, LogFile.stripExtension(file.getName()) + "  \u2022  " + rows[i], 15.0f, 0xFFE8EAED);
            row.setPadding(0, dp(10.0f), 0, dp(10.0f));
            row.setOnClickListener(new ClickHandler(14, this, file));
        }
        if (shownCount < logFiles.length) {
            moreButton = addButton("\u25be " + (logFiles.length - shownCount), new StartsClickListener(this, 3));
            listLayout.addView(moreButton);
        }
    }

    /**
     * One summary per file from {@code from}, at most {@code count}: coolant in the chosen unit and
     * the crank time, or the note for a start that didn't catch. Summaries are cached per file and
     * unit.
     */
    public static String[] summarizeFiles(StartsActivity activity, File[] files, int from, int count) {
        boolean metric = UnitConverter.isMetric(activity, "gauge.coolant");
        int end = Math.min(files.length, from + count);
        String[] rows = new String[Math.max(0, end - from)];
        for (int i = from; i < end; i++) {
            String key = files[i].getAbsolutePath() + (metric ? "|C" : "|F");
            String row;
            synchronized (TableFiles.fileCache) {
                row = (String) TableFiles.fileCache.get(key);
            }
            if (row == null) {
                LinkedHashMap<String, String> header = TableFiles.readHeaderMap(files[i]);
                String outcome = "1".equals(TableFiles.getValue("caught", header))
                        ? TuneUtil.formatText(activity, 3346, TableFiles.getValueOrDefault("crank", header))
                        : TuneUtil.getStringOrFallback(activity, 3353);
                row = (TuneUtil.formatText(activity, 3345, TableFiles.formatCoolant(header, metric)).trim() + " " + outcome.trim()).trim();
                synchronized (TableFiles.fileCache) {
                    TableFiles.fileCache.put(key, row);
                }
            }
            rows[i - from] = row;
        }
        return rows;
    }
}
