/*
 * Registers a back-invocation callback on a window's dispatcher at priority 0, which is the
 * platform's default priority.
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbacks {
    public static void register(OnBackInvokedDispatcher dispatcher, BackCallback backCallback) {
        dispatcher.registerOnBackInvokedCallback(0, backCallback);
    }
}
