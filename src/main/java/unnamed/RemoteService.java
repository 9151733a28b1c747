package unnamed;

import android.os.IInterface;

/**
 * The Play billing test companion's override service, reached over Binder; its one call is
 * written by the caller through the proxy's parcel.
 */
public interface RemoteService extends IInterface {
}
