/*
 * Records dyno pulls from live samples passed to onSample. While idle it waits for rpm of at least
 * 1500 that is rising, with throttle at 80% or more or unreadable. Once triggered, each call
 * appends a nine-float sample until throttle drops below 50%, rpm falls 200 below its peak, or
 * 3000 samples build up. A finished pull of at least 6 samples, 1200 rpm span and 1.5 s is handed
 * on a copied list to a DynoCaptureRunnable thread; other finished pulls post a message. Queued
 * pending segments are resolved only while idle at low rpm.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;

import java.util.ArrayList;

/** Passive dyno recorder: samples while driving, stores only real full pulls. */
public final class DynoRecorder {
    private static final double RESOLVE_MAX_RPM = 1300.0;
    private static final double PULL_START_RPM = 1500.0;
    private static final double TPS_PULL_MIN_PERCENT = 80.0;
    private static final double TPS_PULL_END_PERCENT = 50.0;
    private static final double PULL_END_RPM = 200.0;
    private static final int PULL_MAX_SAMPLES = 3000;
    private static final int PULL_MIN_SAMPLES = 6;
    private static final double PULL_MIN_RPM_SPAN = 1200.0;
    private static final double PULL_MIN_SECONDS = 1.5;

    /**
     * Shared instance, built from the application context on the first getInstance call and reused
     * after that.
     */
    public static DynoRecorder instance;
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList<Segment> pending = new ArrayList<>();

    public boolean active;
    public boolean triggered;
    /**
     * Each entry is {seconds since pull start, rpm, tps, map, baro, aux1, aux2, value from lat,
     * value from lon}; the end check reads index 0 for duration and index 1 for rpm span.
     */
    public final ArrayList<float[]> samples = new ArrayList<>();
    public long startMillis;
    public double maxRpm;
    /**
     * NaN means there is no previous reading, so the first sample after a reset can never count as
     * rising.
     */
    public double lastRpm = Double.NaN;
    /**
     * Ordering flag captured at pull start, so every sample of one pull is decoded with the same
     * flag.
     */
    public boolean ascending;

    public DynoRecorder(Context ctx) {
        context = ctx;
    }

    public static DynoRecorder getInstance(DashActivity ctx) {
        if (instance == null) instance = new DynoRecorder(ctx.getApplicationContext());
        return instance;
    }

    public final boolean isActive() {
        // Turning the DYNO feature off also throws away any pull in progress and the previous rpm.
        if (active && !InstallIds.isFeatureOn(context, DashFeature.DYNO)) {
            active = false;
            triggered = false;
            lastRpm = Double.NaN;
            samples.clear();
        }
        return active;
    }

    public final void onSample(byte[] payload, boolean ascending, double lat, double lon, long now) {
        if (!isActive()) return;
        double rpm = ChannelRegistry2.getValue("", payload, ascending);
        // A sample without rpm is dropped entirely and does not update lastRpm.
        if (Double.isNaN(rpm)) return;
        double tps = ChannelRegistry2.getValue("", payload, ascending);

        if (!pending.isEmpty() && !triggered) {
            boolean backupBusy = BackupManager.running;
            // rpm cannot be NaN here, so queued runs are resolved only at 1300 rpm or below, never
            // while a pull is being recorded.
            if (!(!Double.isNaN(rpm) && rpm > RESOLVE_MAX_RPM)) {
                // Resolve queued runs: keep those from the current tune taken within the last two minutes.
                ArrayList<DynoRun> keep = new ArrayList<>();
                long tick = SystemClock.uptimeMillis();
                int seq = EcuConnection.tuneSequence.get();
                for (Segment p : pending) {
                    DynoRun run = p.segment;
                    if (p.index == seq && tick - p.timestamp <= 120000) keep.add(run);
                    else Utils.logAppendTwo(
                            new StringBuilder("run "), run.id,
                            " left without a tune snapshot (tune changed or too long since the pull)", "");
                }
                // The queue is cleared whether or not an upload follows, so runs dropped here are
                // never retried.
                pending.clear();
                if (!keep.isEmpty() && EcuConnection.isConnected()) {
                    // A non-negative held page means unburned writes exist, so no snapshot is
                    // uploaded and the runs are only logged.
                    if (RamHold.currentHeldPage() >= 0) {
                        DiagnosticLog.log("", keep.size() + " run(s) left without a tune snapshot: page 0x"
                                + RamHold.b2h(RamHold.currentHeldPage()) + " holds unburned writes");
                    } else {
                        // The snapshot is named after the label of the last kept run.
                        String name = "tune @ " + keep.get(keep.size() - 1).label;
                        TuneTransfer.upload(context, name, true, null, new TaggedCallback(11, this, keep, false));
                    }
                }
            }
        }

        if (!triggered) {
            boolean rpmRising = !Double.isNaN(lastRpm) && rpm > lastRpm;
            boolean opening = Double.isNaN(tps)
                    || !(tps < TPS_PULL_MIN_PERCENT);
            // Example: lastRpm 1480, rpm 1520 and tps 85 start a pull; the same rpm with tps 70
            // does not.
            boolean started = rpm >= PULL_START_RPM
                    && rpmRising && opening;
            if (started) {
                triggered = true;
                samples.clear();
                startMillis = now;
                maxRpm = rpm;
                this.ascending = ascending;
                // The first sample is taken at the trigger moment, so its time is 0.
                addSample(payload, ascending, lat, lon, now);
            }
        } else {
            // Uses the flag stored at pull start rather than this call's argument.
            addSample(payload, this.ascending, lat, lon, now);
            if (rpm > maxRpm) maxRpm = rpm;
            boolean closed = !Double.isNaN(tps)
                    && tps < TPS_PULL_END_PERCENT;
            // Example: with a peak of 6000, an rpm of 5790 is below 5800 and ends the pull.
            boolean dropped = rpm < (maxRpm - PULL_END_RPM);
            if (closed || dropped || samples.size() >= PULL_MAX_SAMPLES) {
                int last = samples.size();
                // Pulls with fewer than 6 samples are discarded without any message.
                if (last >= PULL_MIN_SAMPLES) {
                    // Both span and duration are measured from the first to the last sample; a
                    // pull from 2000 to 3100 rpm spans only 1100 and is rejected.
                    boolean perfect = !(samples.get(last - 1)[1] - samples.get(0)[1]
                            < PULL_MIN_RPM_SPAN)
                            && !(samples.get(last - 1)[0] - samples.get(0)[0]
                            < PULL_MIN_SECONDS);
                    if (perfect) {
                        // The copy is needed because samples is cleared below and reused while the
                        // capture thread still runs.
                        ArrayList<float[]> copy = new ArrayList<>(samples);
                        int tuneIdent = EcuConnection.tuneSequence.get();
                        long timestamp = SystemClock.uptimeMillis();
                        boolean fromTop = this.ascending;
                        new Thread(
                                new DynoCaptureRunnable(this, copy, fromTop, tuneIdent, timestamp), "").start();
                    } else {
                        showMessage(TuneUtil.getStringOrFallback(
                                context, 2053));
                    }
                }
                // The recorder returns to idle after every finished pull, whether it was kept or
                // not.
                triggered = false;
                samples.clear();
            }
        }
        lastRpm = rpm;
    }

    public final void addSample(byte[] p, boolean asc, double lat, double lon, long now) {
        // Seconds since the pull started, on the assumption that now and startMillis are
        // milliseconds.
        float t = (now - startMillis) / 1000f;
        float rpm = (float) ChannelRegistry2.getValue("", p, asc);
        float tps = (float) ChannelRegistry2.getValue("", p, asc);
        float map = (float) ChannelRegistry2.getValue("map", p, asc);
        float baro = (float) ChannelRegistry2.getValue("barometer", p, asc);
        float aux1 = (float) ChannelRegistry2.getValue("", p, asc);
        float aux2 = (float) ChannelRegistry2.getValue("", p, asc);
        float gpsSpeed = (float) (Double.isNaN(lat) ? Double.NaN : lat);
        float gpsBearing = (float) (Double.isNaN(lat) || Double.isNaN(lon) ? Double.NaN : lon);
        samples.add(new float[]{t, rpm, tps, map, baro, aux1, aux2, gpsSpeed, gpsBearing});
    }

    public final void showMessage(String text) {
        // Posts the message to the main thread.
        handler.post(new TaskRunnable2(24, this,text,false));
    }
}
