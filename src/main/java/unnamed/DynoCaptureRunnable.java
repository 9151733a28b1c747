/*
 * Turns a list of captured sample frames into a dyno run and stores it. The frames are copied into
 * a nine-column log, turned into drive signals using saved vehicle parameters, and then binned
 * into a power curve. Invalid signals, or fewer than two bins, stop the run with a message. On
 * success the run is saved, a summary with peak power is shown, and a RecordTask carrying the
 * given index and timestamp is posted to the recorder's handler.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

public final class DynoCaptureRunnable implements Runnable {
    public final DynoRecorder host;
    public final ArrayList samples;
    public final long timestamp;
    public final int index;
    public final boolean useMetric;

    public DynoCaptureRunnable(DynoRecorder host, ArrayList samples, boolean useMetric, int index, long timestamp) {
        this.host = host;
        this.samples = samples;
        this.useMetric = useMetric;
        this.index = index;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        DynoRecorder dynoRecorder = host;
        Context context = dynoRecorder.context;
        ArrayList arrayList = samples;
        int i = arrayList.size();

        LogFile log = new LogFile();
        // Each frame must hold at least nine floats in this column order. Only the temperature
        // unit changes with useMetric; the other units are fixed.
        log.columnNames = new String[]{"Time", "rpm", "tps", "map", "barometer", "mat", "vss", "gpsspeed", "gpsage"};
        log.columnUnits = new String[]{"s", "RPM", "%", "kPa", "kPa", useMetric ? "C" : "F", "m/s", "m/s", "ms"};
        log.columnData = new float[9][i];

        // Transposes row-major frames into column arrays: with two frames, the third value of
        // frame 1 lands in columnData[2][1]. An empty sample list gives zero-length columns and a
        // rowCount of 0.
        for (int r = 0; r < i; r++) {
            float[] frame = (float[]) arrayList.get(r);
            for (int c = 0; c < 9; c++) {
                ((float[][]) log.columnData)[c][r] = frame[c];
            }
        }
        log.rowCount = i;

        VehicleParams vp = new VehicleParams();
        vp.load(context);

        DriveSignalSeries signals = DriveSignalSeries.build(log, 0, log.rowCount, vp);
        if (!signals.valid) {
            dynoRecorder.showMessage(TuneUtil.getStringOrFallback(context, 2054));
            return;
        }
        // The gear ratio is stored only when GPS data was present and the ratio is positive, so a
        // zero or negative result leaves the saved value as it was.
        if (signals.hasGps && signals.gearRatio > 0.0) {
            vp.saveLastK(context, signals.gearRatio);
        }

        PowerCurveBuilder run = PowerCurveBuilder.build(log, 0, log.rowCount, signals, vp);
        // A curve needs at least two bins; a null or single-bin result is reported instead of
        // saved.
        if (run.binKeys == null || run.binKeys.length < 2) {
            dynoRecorder.showMessage(TuneUtil.getStringOrFallback(context, 2055));
            return;
        }

        long nowMillis = System.currentTimeMillis();
        // The power unit comes from the "dyno.power" setting and does not depend on the useMetric
        // flag that chose the temperature unit.
        boolean u = UnitConverter.isMetric(context, "dyno.power");

        // Locale.US keeps the label's number format the same on every device locale, and %.0f
        // rounds peak power to a whole number.
        DynoRun saved = DynoRun.fromRun(run,
                String.format(Locale.US, "live %.0f %s", PowerCurveBuilder.hpToKw(run.maxPower, u), PowerCurveBuilder.unitSuffix(u)),
                "live capture", nowMillis, u);

        LapStorage.saveDynoRunAndIndex(context, saved);
        dynoRecorder.showMessage(TuneUtil.formatText(context, 2056,
                PowerCurveBuilder.hpToKw(run.maxPower, u),
                PowerCurveBuilder.unitSuffix(u),
                run.maxPowerBin));

        dynoRecorder.handler.post(new RecordTask(dynoRecorder, saved, index, timestamp));
    }
}
