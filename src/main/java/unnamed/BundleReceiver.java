package unnamed;

import android.os.Bundle;

/**
 * Receives the bundles of a kind 1 RemoteStub: the answer to transaction 2, then to 3.
 */
public interface BundleReceiver {
    void onPrimaryBundle(Bundle bundle);

    void onSecondaryBundle(Bundle bundle);
}
