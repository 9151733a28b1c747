/*
 * Feeds a Dashboard synthetic data on the main thread. start keeps the view, resets every counter
 * and motion value, and records the start time. It then posts a tick task to the handler and a
 * frame callback to the Choreographer. renderWaveform derives a byte buffer and a ReadoutSnapshot
 * from a phase value f, pushes both into the dashboard, and sets the gauge's raw value.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;

public final class WaveAnimator {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MultiCallback listener;
    public final TaskRunner2 tickTask = new TaskRunner2(6, this);
    public final FrameRateCallback frameTask = new FrameRateCallback(this);
    public Dashboard view;
    public boolean started;
    public long frameCount;
    public long startMs;
    public long lastTime;
    public long lastDelta;
    public int frames;
    public int droppedFrames;
    public int cycle;
    public int phase;
    public double angle;
    public double speed;
    public double wobble;
    public double amplitude;
    public double offset;
    public double drift;
    public final float targetFps;

    public WaveAnimator(float targetFps, MultiCallback multiCallback) {
        // Any rate of 1 or less, including zero or negative, is replaced by 60.
        this.targetFps = targetFps <= 1.0f ? 60.0f : targetFps;
        this.listener = multiCallback;
    }

    public static void renderWaveform(Dashboard softkeySidePanel, float f) {
        // The buffer has at least 64 bytes, or more when TuneUtil.getMaxSize is larger.
        int maxSize = Math.max(64, TuneUtil.getMaxSize());
        byte[] bArr = new byte[maxSize];
        for (int i = 0; i < maxSize; i++) {
            // Each byte is a raised cosine scaled to 0..255, with frequency cycling on i % 17 and
            // phase shifted by i. At f = 0, byte 0 is (0.5 - 1·0.5)·255 = 0. Values above 127 wrap
            // to negative bytes in the cast.
            bArr[i] = (byte) (int) ((0.5d - (Math.cos((((i % 17) * 0.013d) + 0.15d) * ((f * 2.0f) * 3.141592653589793d) + i) * 0.5d)) * 255.0d);
        }
        ReadoutSnapshot fuelProfile = new ReadoutSnapshot();
        // Sweeps 0..1 and back with period 5 in f. At f = 2.5 it reaches 1, giving gpsSpeedMs 40,
        // instantMpg 6, fuelGallons 40, gear "6", rangeMiles 150 and rpm 7000.
        double cos = 0.5d - (Math.cos((f * 2.0f * 3.141592653589793d) * 0.2d) * 0.5d);
        fuelProfile.gpsSpeedMs = 10.0d + (cos * 30.0d);
        double inverse = 1.0d - (0.5d * cos);
        fuelProfile.instantMpg = 12.0d * inverse;
        fuelProfile.avgMpg = 14.0d;
        fuelProfile.fuelGallons = 40.0d * cos;
        fuelProfile.batteryLevel = 80;
        // Runs from "1" at 0 to "6" at 1; the factor 5.99 keeps it below 7.
        fuelProfile.gear = String.valueOf(((int) (cos * 5.99d)) + 1);
        fuelProfile.tankGallons = 24.0d;
        fuelProfile.rangeMiles = inverse * 300.0d;
        softkeySidePanel.unitSystem = fuelProfile;
        softkeySidePanel.setData(bArr, false);
        float rpm = (float) cos * 6200.0f + 800.0f;
        GaugeView2 gauge = softkeySidePanel.gaugeView;
        if (gauge != null && softkeySidePanel.wrapDialElement != null) {
            gauge.rawValue = rpm;
            // The titleScheduled flag stops dialRunnable from being posted again until something
            // clears the flag.
            if (!softkeySidePanel.titleScheduled) {
                softkeySidePanel.titleScheduled = true;
                softkeySidePanel.lastFrameTime = 0L;
                softkeySidePanel.postOnAnimation(softkeySidePanel.dialRunnable);
            }
            softkeySidePanel.invalidate();
        }
    }

    public final void start(Dashboard softkeySidePanel) {
        this.view = softkeySidePanel;
        // A repeated start only swaps the view. Counters and start time keep their values, and no
        // second tick or frame callback is posted.
        if (this.started) {
            return;
        }
        this.started = true;
        this.lastTime = 0L;
        this.lastDelta = 0L;
        this.frameCount = 0L;
        this.frames = 0;
        this.droppedFrames = 0;
        this.phase = 0;
        this.cycle = 0;
        this.angle = 0.0d;
        this.speed = 0.0d;
        this.amplitude = 0.0d;
        this.wobble = 0.0d;
        this.drift = 0.0d;
        this.offset = 0.0d;
        this.startMs = SystemClock.uptimeMillis();
        this.handler.post(this.tickTask);
        Choreographer.getInstance().postFrameCallback(this.frameTask);
    }
}
