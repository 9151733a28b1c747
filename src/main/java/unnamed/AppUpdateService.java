package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Google Play's in-app update service, as the client calls it over Binder: one call asks for the
 * update info, the other completes a downloaded update. Each answers through its callback.
 */
public interface AppUpdateService extends IInterface {
    void requestUpdateInfo(String packageName, Bundle requestBundle, AppUpdateCallbackStub callback) throws RemoteException;

    void requestUpdateDownload(String packageName, Bundle requestBundle, BundleCallback callback) throws RemoteException;
}
