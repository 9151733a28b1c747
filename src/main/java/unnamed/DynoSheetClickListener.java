/*
 * Dispatches the dyno overlay's button clicks on a fixed action code. Code 0 starts a file listing
 * wired to a share fetcher. Code 1 flips power mode and relabels the toggle. Code 2 flips the
 * metric setting for power and torque together. Any other code draws the chart plus one legend row
 * per selected run into a PNG, prunes old sheets, writes the new one into the dyno directory and
 * passes it to AtomicHelper.shareFiles.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.Toast;

import cc.mibevo.dashforge.CaptureProvider;
import cc.mibevo.dashforge.DynoOverlayActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Click handler for the dyno overlay buttons; the default action renders the chart and
 * run table into a PNG sheet and shares it.
 */
public final class DynoSheetClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; 0, 1 and 2 are handled explicitly, and every other value
     * produces the dyno sheet.
     */
    public final int action;
    public final DynoOverlayActivity activity;

    public DynoSheetClickListener(DynoOverlayActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        DynoOverlayActivity activity = this.activity;
        switch (action) {
            case 0: {
                int[] colors = DynoOverlayActivity.COLORS;
                String message = TuneUtil.getStringOrFallback(activity, 1882);
                LogFile.startListing(new MultiCallback(14, activity), activity, new ShareFetcher(activity, 19), message);
                return;
            }
            case 1: {
                // The old value picks the new label, so the button text matches the state just
                // entered.
                boolean wasPowerMode = activity.powerMode;
                activity.powerMode = !wasPowerMode;
                activity.toggleButton.setText(TuneUtil.getStringOrFallback(activity, wasPowerMode ? 1848 : 1847));
                activity.refreshViews();
                return;
            }
            case 2: {
                // Reads the global unit flag, inverts it and writes that same value to both the
                // global key and the torque key, so the two units end up in step even if they had
                // diverged.
                boolean metric = !UnitConverter.isMetric(activity, "");
                UnitConverter.setMetric(activity, "", metric);
                UnitConverter.setMetric(activity, "dyno.torque", metric);
                activity.unitButton.setText(activity.unitLabel());
                activity.refreshViews();
                return;
            }
            default: {
                int[] colors2 = DynoOverlayActivity.COLORS;
                ArrayList selectedRuns = activity.selectedRuns();
                // With nothing selected, a toast is shown and no sheet is rendered.
                if (selectedRuns.isEmpty()) {
                    Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 1884), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    try {
                        // The bitmap is at least 720 by 300 dp, so the sheet stays usable even
                        // when the chart view is small or not yet laid out (width 0).
                        int max = Math.max(activity.chart.getWidth(), activity.dp(720.0f));
                        int max2 = Math.max(activity.chart.getHeight(), activity.dp(300.0f));
                        int dp = activity.dp(24.0f);
                        // Height is the chart area plus 24 dp and 16 dp of spacing plus 18 dp per
                        // run row; at density 2 with 3 runs that is 108 + 48 + 32 pixels below the
                        // chart.
                        Bitmap createBitmap = Bitmap.createBitmap(max, selectedRuns.size() * activity.dp(18.0f) + dp + activity.dp(16.0f) + max2, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(createBitmap);
                        canvas.drawColor(-16118770);
                        // The chart draws at its own size from the top-left corner; any area
                        // beyond it keeps the background fill.
                        activity.chart.draw(canvas);
                        Paint paint = new Paint(1);
                        float dp2 = (float) activity.dp(14.0f);
                        // The title baseline sits 14 dp below the chart area; rows start 18 dp
                        // lower and advance 18 dp each, matching the per-row space reserved in the
                        // bitmap height.
                        float f = max2 + dp2;
                        paint.setColor(-1512723);
                        paint.setTextSize((float) activity.dp(13.0f));
                        String runName = activity.currentRunName();
                        // When a run name exists it is formatted into its own fragment and
                        // inserted into the title; otherwise an empty string is inserted.
                        canvas.drawText(TuneUtil.formatText(activity, 1885, runName != null ? TuneUtil.formatText(activity, 1840, runName) : ""), (float) activity.dp(10.0f), f, paint);
                        float dp3 = (float) activity.dp(18.0f);
                        float f1 = f + dp3;
                        int[] runColors = new int[selectedRuns.size()];
                        for (int i = 0; i < selectedRuns.size(); i++) {
                            // Colours cycle every 8 runs, so the ninth run reuses the first
                            // colour; COLORS needs at least 8 entries.
                            runColors[i] = DynoOverlayActivity.COLORS[i % 8];
                        }
                        // Find the run marked as baseline so the others can show their difference to it.
                        DynoRun baseline = null;
                        ArrayList entries = activity.entries;
                        int size = entries.size();
                        int index = 0;
                        // Scans all entries, not only the selected ones, so the baseline can be an
                        // unselected run; with no break, the last match wins.
                        while (index < size) {
                            DynoRun entry = (DynoRun) entries.get(index);
                            index++;
                            if (entry.id.equals(LapStorage.getVdBaseline(activity))) {
                                baseline = entry;
                            }
                        }
                        for (int i2 = 0; i2 < selectedRuns.size(); i2++) {
                            DynoRun run = (DynoRun) selectedRuns.get(i2);
                            float dp4 = (float) activity.dp(9.0f);
                            paint.setColor(runColors[i2]);
                            // The legend swatch is 12 dp wide and spans from 9 dp above the text
                            // baseline to 2 dp below it.
                            canvas.drawRect((float) activity.dp(10.0f), f1 - dp4, (float) activity.dp(22.0f), ((float) activity.dp(2.0f)) + f1, paint);
                            paint.setColor(-1512723);
                            // Power follows the global unit key while torque follows the
                            // dyno.torque key, the same keys that case 2 toggles.
                            double power = PowerCurveBuilder.hpToKw(run.peakHp, UnitConverter.isMetric(activity, ""));
                            double torque = PowerCurveBuilder.ftLbToNm(run.peakTq, UnitConverter.isMetric(activity, "dyno.torque"));
                            String line = String.format(Locale.US, "", run.label, Double.valueOf(power), PowerCurveBuilder.unitSuffix(UnitConverter.isMetric(activity, "")), Double.valueOf(run.peakHpRpm), Double.valueOf(torque), UnitConverter.isMetric(activity, "dyno.torque") ? "" : "lb·ft", Double.valueOf(run.peakTqRpm));
                            // Every run except the baseline gets the peak-power difference,
                            // computed in hp and then converted to the chosen unit.
                            if (baseline != null && baseline != run) {
                                line = line + String.format(Locale.US, "", Double.valueOf(PowerCurveBuilder.hpToKw(run.peakHp - baseline.peakHp, UnitConverter.isMetric(activity, ""))));
                            }
                            // avgTps is NaN when the run has no throttle average, and then the
                            // suffix is left out.
                            if (!Double.isNaN(run.avgTps)) {
                                line = line + String.format(Locale.US, "", Double.valueOf(run.avgTps));
                            }
                            canvas.drawText(line, (float) activity.dp(28.0f), f1, paint);
                            f1 += (float) activity.dp(18.0f);
                        }
                        File dynoDir = LapStorage.getDynoDir(activity);
                        File[] listFiles = dynoDir.listFiles();
                        if (listFiles != null) {
                            // Remove sheets older than ten minutes.
                            long cutoff = System.currentTimeMillis() - 600000;
                            for (File file : listFiles) {
                                if (file.getName().startsWith("dynosheet_") && file.getName().endsWith(".png") && file.lastModified() < cutoff) {
                                    // The delete result is ignored; a file that fails to delete
                                    // stays until a later pass.
                                    file.delete();
                                }
                            }
                        }
                        File sheetFile = new File(dynoDir, "dynosheet_" + System.currentTimeMillis() + ".png");
                        FileOutputStream fileOutputStream = new FileOutputStream(sheetFile);
                        try {
                            // PNG is lossless, so the quality argument of 100 has no effect.
                            createBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        } finally {
                            try {
                                // Close failures are swallowed so they do not reach the outer
                                // catch and show the error toast after the image has been written.
                                fileOutputStream.close();
                            } catch (Throwable unused) {
                            }
                        }
                        EmailDraft emailDraft = new EmailDraft("image/png", TuneUtil.getStringOrFallback(activity, 1886));
                        // The attachment is referenced by a content URI built from the file name,
                        // not by a raw file path.
                        emailDraft.addAttachment(CaptureProvider.buildContentUri("", sheetFile.getName()));
                        // A false return from shareFiles is reported with a long toast; the
                        // written file is left for a later pruning pass.
                        if (!AtomicHelper.shareFiles(activity, emailDraft)) {
                            Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 1887), Toast.LENGTH_LONG).show();
                            return;
                        }
                        return;
                    } catch (Throwable error) {
                        Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 1888), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
        }
    }
}
