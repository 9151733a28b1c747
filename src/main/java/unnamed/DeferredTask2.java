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

    public DeferredTask2(HashSet cfg, LinkedHashMap knownPlugins, HashMap ctx, EcuConfig plugin, HashMap hudFirmware, Context builtnessBytes, String logTag) {
        // hudFirmware goes into fourth and plugin into fifth, not in parameter order. run() casts
        // them back the same way.
        kind = 0; this.first = cfg; this.second = knownPlugins; this.third = ctx; this.fifth = plugin; this.fourth = hudFirmware; this.context = builtnessBytes; this.extra = logTag;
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
                HashSet cfg = (HashSet) first;
                // fewer selected entries than known ones
                boolean hasRamLabels = cfg.size() < ((LinkedHashMap) second).size();
                // Arguments are passed as third (ctx), fifth (plugin), fourth (hudFirmware), then
                // the selected set.
                ArrayList writeDataSnapshot = OutputTestActivity.collectWrites((HashMap) third, (EcuConfig) fifth, (HashMap) fourth, cfg);
                OutputTestController.stepReconnectStop(0, (EcuConfig) fifth, context, (String) extra, writeDataSnapshot, hasRamLabels);
        }
    }
}
