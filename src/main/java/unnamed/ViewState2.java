package unnamed;

import android.os.Bundle;

/**
 * Plain state holder. enabled starts true, the flags start false.
 */
public final class ViewState2 {
    public PendingRequest pendingRequest;
    public final ir history = new ir();
    public boolean enabled = true;
    public Bundle savedState;
    public boolean restored;
    public boolean wasActive;
}
