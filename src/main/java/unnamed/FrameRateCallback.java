/*
 * Measures frame pacing on the Choreographer and keeps its state in the shared WaveAnimator. Each
 * doFrame records the interval since the previous frame and counts frames slower than 1.5 target
 * intervals. About once a second it publishes fps, worst interval and dropped-frame percentage to
 * the listening DeviceInfoActivity's summary text. The callback re-posts itself every frame while
 * started, and returns before re-posting once started is false, which ends the loop.
 */
package unnamed;

import android.view.Choreographer;

import cc.mibevo.dashforge.DeviceInfoActivity;

public final class FrameRateCallback implements Choreographer.FrameCallback {
    public final WaveAnimator stats;

    public FrameRateCallback(WaveAnimator stats) {
        this.stats = stats;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        WaveAnimator stats = this.stats;
        float targetFps = stats.targetFps;
        if (!stats.started) return;
        // frameCount holds the previous frame's timestamp, so zero marks the first frame, which
        // only seeds the window.
        if (stats.frameCount == 0) {
            stats.lastTime = frameTimeNanos;
            stats.lastDelta = frameTimeNanos;
        } else {
            double ms = (frameTimeNanos - stats.frameCount) / 1000000.0;
            int frames = ++stats.frames;
            int cycle = ++stats.cycle;
            stats.angle = Math.max(stats.angle, ms);
            if (ms > stats.drift && cycle > 1) stats.drift = ms;
            // At a 60 fps target, any interval over 25 ms counts as dropped.
            if (ms > 1500.0 / targetFps) {
                stats.droppedFrames++;
                stats.phase++;
            }
            long elapsed = frameTimeNanos - stats.lastTime;
            if (elapsed >= 1_000_000_000L) {
                // For example, 62 frames over 1.02 s gives about 60.8 fps.
                double fps = frames / (elapsed / 1e9);
                stats.speed = fps;
                stats.wobble = stats.angle;
                stats.amplitude = frames > 0 ? stats.droppedFrames * 100.0 / frames : 0;
                stats.offset = Math.max(stats.offset, fps);
                if (stats.listener != null) {
                    DeviceInfoActivity lambdaDeviceInfoActivity = (DeviceInfoActivity) stats.listener.owner;
                    lambdaDeviceInfoActivity.summaryView.setText(TuneUtil.formatText(lambdaDeviceInfoActivity, 1256, lambdaDeviceInfoActivity.gaugeTitle, fps, stats.wobble, stats.amplitude, targetFps));
                    // Picks the first colour when fps is within 5 of target, the second from 45
                    // fps upward, and the third otherwise.
                    int c = stats.speed >= targetFps - 5 ? 0xFF54D081 : stats.speed >= 45 ? 0xFFE8C65A : 0xFFFF7A72;
                    lambdaDeviceInfoActivity.summaryView.setTextColor(c);
                }
                // The per-window counters and worst interval reset here, while offset keeps the
                // highest fps seen across windows.
                stats.lastTime = frameTimeNanos;
                stats.frames = 0;
                stats.droppedFrames = 0;
                stats.angle = 0;
            }
        }
        stats.frameCount = frameTimeNanos;
        Choreographer.getInstance().postFrameCallback(this);
    }
}
