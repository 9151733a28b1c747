/*
 * Handles clicks on the dyno screen's buttons. Case 0 starts a log listing. Case 1 swaps power and
 * torque units and redraws the chart. Cases 2 and 3 change a stored setting, save it, then rerun
 * the pull analysis. Case 4 opens the calibration dialog. Case 5 edits pull detection values. Any
 * other action opens a dialog for naming the current result, or shows a toast when no usable
 * result exists. DynoActivity supplies the state: result, settings, chart, log path and session
 * name.
 */
package unnamed;

import android.content.Context;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.DynoActivity;

import java.io.File;
import java.util.HashMap;

// One shared listener for the dyno screen's buttons; action picks which one.
public final class DynoClickListener implements View.OnClickListener {
    /**
     * Values 0 to 5 select a case; any other value reaches the default branch.
     */
    public final int action;
    public final DynoActivity activity;

    public DynoClickListener(DynoActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                DynoActivity a = activity;
                String tag = TuneUtil.getStringOrFallback(a, 1900);
                // Hands string 1900 as the tag to the listing, together with a MultiCallback
                // variant 13 and a ShareFetcher variant 1 bound to the same activity.
                LogFile.startListing(new MultiCallback(13, a), a, new ShareFetcher(a, 1), tag);
                return;
            }
            // power and torque units switch together
            case 1: {
                DynoActivity a = activity;
                // The new value is the inverse of the power flag only, and torque copies it, so
                // the two flags end up equal even if they differed before. For example, power
                // metric and torque not metric both become not metric.
                boolean m = !UnitConverter.isMetric(a, "dyno.power");
                UnitConverter.setMetric(a, "dyno.power", m);
                UnitConverter.setMetric(a, "dyno.torque", m);
                PowerCurveBuilder res = a.result;
                // The flags are read back after being written, so the chart is rebuilt in the new
                // units. The chart is only refreshed when a result exists, but the summary is
                // updated either way.
                if (res != null)
                    a.chart.setData(DynoRun.fromRun(res, null, a.sessionName, 0L, UnitConverter.isMetric(a, "dyno.power")), UnitConverter.isMetric(a, "dyno.power"), UnitConverter.isMetric(a, "dyno.torque"));
                a.updateSummary();
                return;
            }
            case 2: {
                DynoActivity a = activity;
                VehicleParams s = a.settings;
                // XOR with true flips the flag. Settings are saved before analyzePull runs.
                s.crankEnabled ^= true;
                s.save(a);
                DynoActivity.analyzePull(a);
                return;
            }
            // cycles raw -> SAE -> DIN
            case 3: {
                DynoActivity a = activity;
                VehicleParams s = a.settings;
                // The modulo keeps the value between 0 and 2. From 2 it wraps: (2 + 1) % 3 = 0.
                s.correction = (s.correction + 1) % 3;
                s.save(a);
                DynoActivity.analyzePull(a);
                int mode = a.settings.correction;
                // Reads the setting back after the analysis and maps 1 to SAE, 2 to DIN and any
                // other value to raw.
                Toast.makeText(a, TuneUtil.formatText(a, 1895, mode == 1 ? "SAE" : mode == 2 ? "DIN" : "raw"), Toast.LENGTH_SHORT).show();
                return;
            }
            case 4: {
                DynoActivity a = activity;
                LocationState.showCalibrationDialog(a, a.logData, a);
                return;
            }
            // pull detection settings
            case 5: {
                DynoActivity a = activity;
                LinearLayout layout = new LinearLayout(a);
                layout.setOrientation(LinearLayout.VERTICAL);
                int pad = a.dp(16.0F);
                layout.setPadding(pad, pad, pad, pad);
                TextView hint = new TextView(a);
                hint.setText(TuneUtil.formatText(a, 1934));
                hint.setTextColor(-6643546);
                hint.setTextSize(12.0F);
                layout.addView(hint);
                // Start and end are stored as fractions and shown as percent, so the default 0.6
                // shows as 60. The gear tolerance (default 8) and redline (int, default 0) are
                // shown as stored. All four come from the "dashforge" preferences.
                EditText startField = LocationState.addNumberField(a, layout, TuneUtil.formatText(a, 1935),
                        a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getFloat("dyno_startFrac", 0.6F) * 100.0F, 0);
                EditText endField = LocationState.addNumberField(a, layout, TuneUtil.formatText(a, 1936),
                        a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getFloat("dyno_endFrac", 0.9F) * 100.0F, 0);
                EditText tolField = LocationState.addNumberField(a, layout, TuneUtil.formatText(a, 1937),
                        a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getFloat("dyno_gearTol", 8.0F), 0);
                EditText redlineField = LocationState.addNumberField(a, layout, TuneUtil.getStringOrFallback(a, 1938),
                        a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("dyno_redline", 0), 0);
                AlertDialog.Builder builder = new AlertDialog.Builder(a).setTitle(TuneUtil.getStringOrFallback(a, 1939));
                // Wrapping the layout in a ScrollView lets the four fields scroll when they don't
                // fit on screen.
                ScrollView scroll = new ScrollView(a);
                scroll.addView(layout);
                // The positive button hands the four fields to DialogClickHandler3. The
                // negative button only closes the dialog.
                builder.setView(scroll).setPositiveButton(TuneUtil.getStringOrFallback(a, 1928), new DialogClickHandler3(a, startField, endField, tolField, redlineField, 1))
                        .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null).show();
                return;
            }
            default: {
                DynoActivity a = activity;
                PowerCurveBuilder res = a.result;
                if (res != null) {
                    int[] samples = res.binKeys;
                    // A result with fewer than two bin keys counts as no result and falls through
                    // to the toast below.
                    if (samples != null && samples.length >= 2) {
                        LinearLayout layout = new LinearLayout(a);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        int pad = a.dp(16.0F);
                        layout.setPadding(pad, pad, pad, pad);
                        TextView nameField = new EditText(a);
                        // Input type 1 is the plain text class. The field starts out holding the
                        // result's summary in the current power units.
                        nameField.setInputType(1);
                        nameField.setText(DynoRun.summary(a.result, UnitConverter.isMetric(a, "dyno.power")));
                        layout.addView(nameField);
                        CheckBox box = new CheckBox(a);
                        // ticked when the open log is the one the current session already holds
                        boolean matches = false;
                        // break lookup skips to the end of this block, so a failure while
                        // resolving the name leaves matches false.
                        lookup:
                        {
                            if (EcuConnection.isConnected()) {
                                String path = a.logPath;
                                // Matching is attempted only when connected, when a non-empty log
                                // path exists and when MARKER is positive.
                                if (path != null && !path.isEmpty() && EcuConnection.MARKER > 0) {
                                    String name;
                                    try {
                                        // A path containing "://" is treated as a URI and its
                                        // display name is looked up. Otherwise the last segment of
                                        // the file path is used.
                                        if (path.contains("://")) {
                                            name = FileScanHelper.getDisplayName(a, Uri.parse(path));
                                        } else {
                                            name = new File(path).getName();
                                        }
                                    } catch (Throwable e) {
                                        break lookup;
                                    }
                                    HashMap ids = UploadCache.uploadedIds;
                                    int id;
                                    // uploadedIds is read under its own lock. A null name or a
                                    // name not in the map gives -1, which can never equal the
                                    // positive MARKER required above.
                                    synchronized (ids) {
                                        Integer found = name == null ? null : (Integer) ids.get(name);
                                        id = found == null ? -1 : found.intValue();
                                    }
                                    if (id == EcuConnection.MARKER) {
                                        matches = true;
                                    }
                                }
                            }
                        }
                        box.setText(matches ? TuneUtil.getStringOrFallback(a, 1925) : TuneUtil.getStringOrFallback(a, 1926));
                        box.setChecked(matches);
                        // The box can only be changed when EcuConnection is ready. When it isn't,
                        // the extra note is added below it.
                        box.setEnabled(EcuConnection.isReady());
                        layout.addView(box);
                        if (!EcuConnection.isReady()) {
                            TextView note = new TextView(a);
                            note.setText(TuneUtil.getStringOrFallback(a, 1927));
                            note.setTextColor(-6643546);
                            note.setTextSize(12.0F);
                            layout.addView(note);
                        }
                        // The positive button gives the name field and the checkbox to
                        // DialogButtonListener variant 3; the negative button only closes the
                        // dialog.
                        new AlertDialog.Builder(a).setTitle(TuneUtil.getStringOrFallback(a, 1898)).setView(layout)
                                .setPositiveButton(TuneUtil.getStringOrFallback(a, 1928), new DialogButtonListener(a, nameField, box, 3))
                                .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null).show();
                        return;
                    }
                }
                // Reached when there is no result or it has fewer than two bin keys.
                Toast.makeText(a, TuneUtil.getStringOrFallback(a, 1924), Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
