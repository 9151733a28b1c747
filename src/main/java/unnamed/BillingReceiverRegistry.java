package unnamed;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.billingclient.api.ProxyBillingActivity;

public abstract class BillingReceiverRegistry {
    // Registers the receiver without flags; senders must hold the billing broadcast permission
    public static Intent registerPrivateReceiver(ProxyBillingActivity activity, BroadcastReceiver receiver, IntentFilter filter) {
        return activity.registerReceiver(receiver, filter, 
            "com.google.android.finsky.permission.PLAY_BILLING_LIBRARY_BROADCAST", null, 0);
    }

    // Registers the receiver with the exported flag; senders must hold the billing broadcast permission
    public static Intent registerExportedReceiver(ProxyBillingActivity activity, BroadcastReceiver receiver, IntentFilter filter) {
        // The last argument is the registerReceiver flags: 2 is Context.RECEIVER_EXPORTED, and 0
        // passes no flag. A null scheduler delivers on the main thread.
        return activity.registerReceiver(receiver, filter, 
            "com.google.android.finsky.permission.PLAY_BILLING_LIBRARY_BROADCAST", null, 2);
    }
}
