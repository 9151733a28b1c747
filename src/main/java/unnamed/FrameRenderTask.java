/*
 * Render benchmark for the setup screen. The constructor measures and lays out the dashboard at a
 * fixed size and allocates a matching ARGB bitmap and canvas. Each run, once ready is set,
 * advances the wave animation, times one draw into the bitmap and updates frameCount, totalMillis
 * and maxMillis. It then reposts itself on the main looper after 50 ms. A draw failure stops the
 * test through the activity.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import cc.mibevo.dashforge.SetupActivity;

// Draws a dashboard view into an off-screen bitmap every 50 ms while ready is set,
// and records how many frames were drawn and how long drawing took.
public final class FrameRenderTask implements Runnable {
    public final SetupActivity activity;
    public final long startTime;
    public final Handler handler;
    public final Dashboard view;
    public int frameCount;
    public double totalMillis;
    public double maxMillis;
    public final String label;
    public final Bitmap bitmap;
    public final Canvas canvas;
    // run() does nothing while this is false
    public boolean ready;

    public FrameRenderTask(SetupActivity deviceSetup, Dashboard dashboard, String viewKey, int editorHeight, int editorWidth, long startedAtElapsedTime) {
        activity = deviceSetup;
        handler = new Handler(Looper.getMainLooper());
        view = dashboard;
        label = viewKey;
        startTime = startedAtElapsedTime;
        // editorHeight is used as the width and editorWidth as the height. Measure, layout and
        // bitmap all use this same order, so they stay in agreement.
        dashboard.measure(View.MeasureSpec.makeMeasureSpec(editorHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(editorWidth, View.MeasureSpec.EXACTLY));
        dashboard.layout(0, 0, editorHeight, editorWidth);
        bitmap = Bitmap.createBitmap(editorHeight, editorWidth, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    @Override
    public final void run() {
        boolean isFinished = ready;
        // Returning without reposting ends the loop until run is posted again.
        if (!isFinished) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // startTime must be on the uptimeMillis clock. For example, 1500 ms after start gives 1.5
        // s.
        float elapsedSeconds = (now - startTime) / 1000f;
        Dashboard targetBox = view;
        WaveAnimator.renderWaveform(targetBox, elapsedSeconds);
        long startNs = System.nanoTime();
        try {
            targetBox.draw(canvas);
        } catch (Throwable ex) {
            DiagnosticLog.log("DEV", "render test " + label + " draw failed: " + ex);
            activity.stopRenderTest(false);
            return;
        }
        long swMs = System.nanoTime() - startNs;
        // swMs holds nanoseconds. Dividing by 1,000,000 gives milliseconds, so 2,500,000 ns
        // becomes 2.5 ms.
        double elapsed = swMs / 1_000_000.0;
        frameCount++;
        totalMillis += elapsed;
        if (elapsed > maxMillis) {
            maxMillis = elapsed;
        }
        // The repost is reached only after a successful draw.
        handler.postDelayed(this, 50L);
    }
}
