/*
 * Static helpers that register broadcast receivers with explicit flags and turn off text
 * classification on a TextView.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;

public abstract class ReceiverUtils {
    public static void registerExportedReceiver(Context ctx, DeviceEventReceiver receiver, IntentFilter filter) {
        // 2 is the value of Context.RECEIVER_EXPORTED, so this receiver can get broadcasts sent by
        // other apps.
        ctx.registerReceiver(receiver, filter, 2);
    }

    public static void registerBillingReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter, int exported) {
        // Only senders holding the named billing broadcast permission reach this receiver. The
        // null scheduler runs onReceive on the main thread, and exported supplies the registration
        // flags.
        ctx.registerReceiver(receiver, filter, "com.google.android.finsky.permission.PLAY_BILLING_LIBRARY_BROADCAST", null, exported);
    }

    public static void registerFlaggedReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        ctx.registerReceiver(receiver, filter, flags);
    }

    public static void disableTextClassifier(TextView view) {
        // TextClassifier.NO_OP makes the view skip smart text selection and classification.
        view.setTextClassifier(TextClassifier.NO_OP);
    }
}
