/*
 * Client-side Binder proxy that packs update-info and update-download requests into parcels and
 * sends them one-way to a remote service. Answers arrive later through the callback binder passed
 * with each request.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class AppUpdateServiceProxy implements AppUpdateService, IInterface {
    public final IBinder remote;

    public AppUpdateServiceProxy(IBinder remote) { this.remote = remote; }
    @Override public final IBinder asBinder() { return remote; }

    @Override public final void requestUpdateInfo(String packageName, Bundle requestBundle,
                                            AppUpdateCallbackStub callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        // The interface token goes first because the remote side checks it before reading any
        // arguments.
        data.writeInterfaceToken("com.google.android.play.core.appupdate.protocol.IAppUpdateService");
        data.writeString(packageName);
        // The 1 marks the Bundle that follows as present, so requestBundle must be non-null since
        // writeToParcel is called on it directly.
        data.writeInt(1);
        requestBundle.writeToParcel(data, 0);
        data.writeStrongBinder(callback);
        try {
            // FLAG_ONEWAY: we just enqueue and the result comes back async via the callback.
            remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Recycling in finally returns the parcel to the pool even when transact throws.
            data.recycle();
        }
    }

    @Override public final void requestUpdateDownload(String packageName, Bundle requestBundle,
                                                BundleCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.play.core.appupdate.protocol.IAppUpdateService");
        data.writeString(packageName);
        data.writeInt(1);
        requestBundle.writeToParcel(data, 0);
        data.writeStrongBinder(callback);
        try {
            // Transaction code 3 selects the download request and code 2 the info request; with
            // FLAG_ONEWAY there is no reply parcel.
            remote.transact(3, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
