/*
 * Ends the benchmark screen as soon as it is created: onCreate logs a refusal line and calls
 * finish, so nothing is measured. onDestroy marks the screen finished, clears the handler and
 * stops allocation counting.
 */
package cc.mibevo.dashforge;

import android.app.Activity;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import unnamed.DiagnosticLog;
import unnamed.RenderTimingView;
import unnamed.TaskRunner2;

/**
 * Render benchmark. This build refuses to run it and closes right away.
 */
public class RenderBenchActivity extends Activity {

    private static final String TAG = "DFBench";

    /**
     * Each line goes to logcat under the "DFBench" tag and to the diagnostic log under "BENCH".
     */
    public static void log(String line) {
        Log.i(TAG, line);
        DiagnosticLog.log("BENCH", line);
    }

    public final Handler handler = new Handler(Looper.getMainLooper());

    public final ArrayList<String> layoutNames = new ArrayList<>();
    public int index = -1;

    /**
     * Fixed capacity of 4096 frame entries.
     */
    public final long[] frameTimes = new long[4096];

    public RenderTimingView renderer;
    public long startNanos;
    public boolean finished;

    public RenderBenchActivity() {
        new TaskRunner2(5, this);
    }

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        log("refused: paywall build");
        finish();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        finished = true;
        // Passing null removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        // Any throwable here is ignored so the rest of teardown is not interrupted.
        try { Debug.stopAllocCounting(); } catch (Throwable ignored) {}
    }
}
