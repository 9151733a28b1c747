/*
 * Mutable holder for a view's pending request, history map, saved bundle and enabled, restored and
 * active flags.
 */
package unnamed;

import android.os.Bundle;

public final class ViewState2 {
    public PendingRequest pendingRequest;
    public final SafeIterableMap history = new SafeIterableMap();
    public boolean enabled = true;
    public Bundle savedState;
    public boolean restored;
    public boolean wasActive;
}
