package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import cc.mibevo.dashforge.OutputTestActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Kind 0 runs the output test step with the collected writes; kind 1 refreshes the
 * import dialog every 500 ms while it is showing.
 */
public final class DeferredTask2 implements Runnable {

    /**
     * kind decides how the Object slots are read. Each constructor fills them for its own kind.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final Context context;
    public final Object extra;

    public DeferredTask2(HashSet readPages, LinkedHashMap sizes, HashMap byName, EcuConfig config, HashMap currents, Context ctx, String sig) {
        // currents goes into fourth and config into fifth, not in parameter order. run() casts
        // them back the same way.
        kind = 0; this.first = readPages; this.second = sizes; this.third = byName; this.fifth = config; this.fourth = currents; this.context = ctx; this.extra = sig;
    }

    public DeferredTask2(AlertDialog a1, StageResult panel, TuneStatusPanel t1, Object[] spin, TextView btn, Activity activity, Handler h) {
        // Kind 1 keeps the Handler in extra and the Activity in context.
        kind = 1; this.first = a1; this.second = panel; this.third = t1; this.fourth = spin; this.fifth = btn; this.context = activity; this.extra = h;
    }

    @Override public final void run() {
        switch (kind) {
            // The default branch is kind 1.
            default:
                AlertDialog dialog = (AlertDialog) first;
                // Reposts itself every 500 ms only while the dialog is showing, so dismissing the
                // dialog ends the loop.
                if (dialog.isShowing()) {
                    LapStorage.updateImportButton(dialog,
                            (StageResult) second,
                            (TuneStatusPanel) third,
                            (Object[]) fourth,
                            (TextView) fifth,
                            (Activity) context);
                    ((Handler) extra).postDelayed(this, 500L);
                }
                return;
            case 0:
                HashSet readPages = (HashSet) first;
                // fewer pages read than needed
                boolean failed = readPages.size() < ((LinkedHashMap) second).size();
                // Arguments are passed as third (byName), fifth (config), fourth (currents), then
                // the pages read.
                ArrayList steps = OutputTestActivity.collectWrites((HashMap) third, (EcuConfig) fifth, (HashMap) fourth, readPages);
                OutputTestController.stepReconnectStop(0, (EcuConfig) fifth, context, (String) extra, steps, failed);
        }
    }
}
