/*
 * Runnable whose mode selects one of six jobs on its target. The jobs are: switching a cloud-files
 * tab, handling a lap-timer event, toasting a count of items, reading each log's last value from
 * disk and posting the results to the UI thread, cycling the theme, or deciding how to show what's
 * new after an update. arg carries the tab, count, theme or version code, depending on the mode.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import cc.mibevo.dashforge.CloudFilesActivity;
import cc.mibevo.dashforge.LapTimerActivity;
import cc.mibevo.dashforge.LogViewerActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/** Runnable whose work is selected by its {@code mode}. */
public final class UiTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int arg;

    public UiTask(Object target, int arg, int mode) {
        this.mode = mode;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void run() {
        final int mode = this.mode;
        final int arg = this.arg;
        final Object target = this.target;
        switch (mode) {
            case 0: ((CloudFilesActivity) target).selectedTab = arg; ((CloudFilesActivity) target).refreshViews(); return;
            // target is a TimedRunnable wrapping the lap-timer activity. Nothing runs once that
            // activity is finishing, and the toast appears only for a positive arg.
            case 1: { final LapTimerActivity a = (LapTimerActivity) ((TimedRunnable) target).target; if (!a.isFinishing()) {
                    if (arg > 0) a.showToast(TuneUtil.formatPlural(a, 1668, arg, arg));
                    LapTimerActivity.toggleTimer(a);
                } return; }
            // The first plural counts the items in t.data. The second plural, built from arg,
            // fills its slot only when t.force is set; otherwise an empty string goes in.
            case 2: { final ActionTask t = (ActionTask) target; final DialogButtonListener h = (DialogButtonListener) t.source; final ForgeBaseActivity a = (LapTimerActivity) h.payload2; final ArrayList d = (ArrayList) t.data; a.showLongToast(TuneUtil.formatPlural(a, 1711, d.size(), d.size(), t.force ? TuneUtil.formatPlural((LapTimerActivity) h.payload2, 1712, arg, Integer.valueOf(arg)) : "")); return; }
            // Reads the files here and posts the list and values back to the UI thread through
            // TaskRunnable mode 11. A failed listing gives an empty list.
            case 3: { final Activity a = (LogViewerActivity) target; ArrayList entries; try { entries = LogFile.listLogs(a); } catch (Throwable x) { entries = new ArrayList(); } final HashMap<String, Float> tailValues = new HashMap<String, Float>(); for (Object o : entries) {
                        final LogEntry e = (LogEntry) o;
                        //first column of the last non-empty row, read from the file's last 4096 bytes
                        float last = Float.NaN; final File f = e.file; if (f != null) { RandomAccessFile r = null; try { final long len = f.length(); if (len > 0) { final long from = Math.max(0L, len - 4096L); r = new RandomAccessFile(f, "r"); r.seek(from); byte[] b = new byte[(int) (len - from)]; r.readFully(b); final String[] lines = new String(b, "UTF-8").split("\n"); for (int line = lines.length - 1; line >= 0; line--) { String raw = lines[line].trim(); if (raw.length() == 0) { continue; }
                                        //the first column ends at a tab or, failing that, a comma
                                        int cut = raw.indexOf('\t'); if (cut < 0) { cut = raw.indexOf(','); } if (cut > 0) { raw = raw.substring(0, cut); } try { last = Float.parseFloat(raw.trim()); } catch (NumberFormatException x) { }
                                        // Each log's value is keyed by location/name and is NaN
                                        // when the file is missing, empty or unparseable. Read
                                        // errors are swallowed, so one bad file does not stop the
                                        // rest.
                                        break; } } } catch (Throwable x) { } finally { try { if (r != null) { r.close(); } } catch (Throwable x) { } } } tailValues.put(e.location + "/" + e.name, last); } a.runOnUiThread(new TaskRunnable(11, this, entries, tailValues, false)); return; }
            // Cycles 0 → 1 → 2 → 0; for example, arg 2 stores (2 + 1) % 3 = 0, and the theme is
            // applied at once.
            case 4: { final MenuBuilder a = (MenuBuilder) target; final Context context = a.activity; final int keep = (arg + 1) % 3; context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("theme", keep).apply(); a.activity.applyTheme(); return; }
            default: { final Activity a = UpdateManager.getForegroundActivity(); if (a == null) {
                        // With no foreground activity, the prompt flag is reset and the version
                        // code is not stored as seen.
                        UpdateManager.restartPromptShown = false;
                    } else {
                        ((Context) target).getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("updSeenVc", arg).apply();
                        // The version is marked seen before this check, so it is recorded even
                        // when no notice is shown.
                        if (UpdateManager.lookupResourceId(arg) >= 0) {
                            if (DashPrefs.dashPrefs(a).getInt("role", 0) == 2 || SyncUtil.shouldSampleLoad()) { //role 2 or a possibly running engine: a toast instead of the dialog
                                DiagnosticLog.log("UPDATE", "What's new: a toast (engine may be running / HUD device)");
                                Toast.makeText(a, TuneUtil.formatText(a, 3773, DashForgeUtils.getAppVersionName(a)), Toast.LENGTH_LONG).show(); } else UpdateManager.showWhatsNew(a); } } return; }
        }
    }
}
