package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashSet;

/**
 * The listeners for the store's in-app update install state. The install-status broadcast is
 * received only while at least one listener is registered; DeviceEventReceiver hands each state
 * on to them.
 */
public final class ListenerRegistry {
    public static final String ACTION = "com.google.android.play.core.install.ACTION_INSTALL_STATUS";

    public final AcknowledgeParams logger = new AcknowledgeParams("AppUpdateListenerRegistry");
    public final HashSet<ValueHolder> listeners = new HashSet<>();
    public final Context context;
    public final DeviceEventReceiver receiver = new DeviceEventReceiver(1, this);

    public ListenerRegistry(Context context) {
        this.context = context;
    }

    public final synchronized void register(ValueHolder listener) {
        logger.log("registerListener");
        listeners.add(listener);
        if (listeners.size() == 1) {
            IntentFilter filter = new IntentFilter(ACTION);
            // The broadcast comes from the store's app, so the receiver is exported.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }
    }

    public final synchronized void unregister(ValueHolder listener) {
        logger.log("unregisterListener");
        if (listeners.remove(listener) && listeners.isEmpty()) {
            context.unregisterReceiver(receiver);
        }
    }
}
