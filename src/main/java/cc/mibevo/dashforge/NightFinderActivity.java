package cc.mibevo.dashforge;

import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Iterator;
import java.util.TreeMap;

import unnamed.ForgeBaseActivity;
import unnamed.NightFinderClickListener;
import unnamed.PropertyCaptureTask;
import unnamed.TuneUtil;

/**
 * Night finder: captures the system properties and the system, global and secure settings twice
 * (say once in day mode and once in night mode) and lists what differs between the two captures,
 * so the switch behind a mode can be found. Each capture is also saved to a file.
 */
public class NightFinderActivity extends ForgeBaseActivity {
    public static final int DEFAULT_FLAGS = 0;

    public TextView statusView;
    public TextView reportView;
    public TreeMap snapshotA;
    public TreeMap snapshotB;
    public String diffReport;
    public boolean scanning;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        LinearLayout page = createScrollContent();
        addTitleView(page).setText(TuneUtil.getStringOrFallback(this, 2181));
        addNote(page, TuneUtil.getStringOrFallback(this, 2607));
        addFullButton(page, TuneUtil.getStringOrFallback(this, 2608))
                .setOnClickListener(new NightFinderClickListener(this, 0));
        addFullButton(page, TuneUtil.getStringOrFallback(this, 2609))
                .setOnClickListener(new NightFinderClickListener(this, 1));
        addFullButton(page, TuneUtil.getStringOrFallback(this, 2610))
                .setOnClickListener(new NightFinderClickListener(this, 2));
        addFullButton(page, TuneUtil.getStringOrFallback(this, 2611))
                .setOnClickListener(new NightFinderClickListener(this, 3));
        statusView = addText(page, "", 14, 0xFF9AA0A6);
        reportView = addText(page, "", 13, 0xFFE8EAED);
        reportView.setTypeface(Typeface.MONOSPACE);
        reportView.setTextIsSelectable(true);
    }

    /** Starts a capture in the background; the first flag picks snapshot A, else snapshot B. */
    public static void startScan(NightFinderActivity activity, boolean first) {
        if (activity.scanning) return;
        activity.scanning = true;
        activity.statusView.setText(TuneUtil.getStringOrFallback(activity, 2616));
        new Thread(new PropertyCaptureTask(activity, first, 0), "night-finder").start();
    }

    /** Adds each row of a settings table to the map as "prefix name" = value. */
    public final void readProviderInto(TreeMap map, Uri uri, String prefix) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{"name", "value"}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (name != null) map.put(prefix + " " + name, cursor.getString(1));
            }
        } catch (Throwable unreadable) {
            // A table the app may not read is left out of the capture.
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** The file a capture is saved to: one for snapshot A, one for snapshot B. */
    public final File snapshotFile(boolean first) {
        File dir = new File(getFilesDir(), "nightfinder");
        dir.mkdirs();
        return new File(dir, first ? "snapshot_a.bin" : "snapshot_b.bin");
    }

    /** Lists the keys whose values differ between the two captures, and the keys only one has. */
    public final void showDiff() {
        TreeMap a = snapshotA, b = snapshotB;
        if (a == null || b == null) {
            showToast(TuneUtil.getStringOrFallback(this, 2617));
            return;
        }
        StringBuilder report = new StringBuilder();
        int count = 0;
        TreeMap keys = new TreeMap(a);
        keys.putAll(b);
        for (Iterator it = keys.keySet().iterator(); it.hasNext(); ) {
            Object key = it.next();
            Object before = a.get(key), after = b.get(key);
            if (!a.containsKey(key)) {
                report.append(TuneUtil.formatText(this, 2621, key, after)).append('\n');
            } else if (!b.containsKey(key)) {
                report.append(TuneUtil.formatText(this, 2622, key, before)).append('\n');
            } else if (before == null ? after != null : !before.equals(after)) {
                report.append(TuneUtil.formatText(this, 2623, key, before, after)).append('\n');
            } else {
                continue;
            }
            count++;
        }
        diffReport = count == 0 ? TuneUtil.getStringOrFallback(this, 2618)
                : TuneUtil.formatText(this, 2624, count) + "\n\n" + report.toString().trim();
        reportView.setText(diffReport);
    }
}
