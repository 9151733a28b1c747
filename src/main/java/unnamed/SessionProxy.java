/*
 * Client-side Binder proxy for SessionService. Each method writes its arguments into a Parcel from
 * obtainData, sends it under a fixed transaction code and reads an int or a Bundle from the reply
 * before recycling the reply. The remote side reads fields in write order, so the order of the
 * writes here is part of the protocol. registerListener is sent one-way. requestCallback manages
 * its own reply Parcel.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Relies on the base class for obtainData, transactForReply and the remote binder; the constructor
 * passes its binder and string straight through.
 */
public final class SessionProxy extends BinderBase implements SessionService {
    public SessionProxy(IBinder iBinder, String str) {
        super(iBinder, str);
    }

    /**
     * Sends an int and two strings under code 1 and returns the single int in the reply; arguments
     * (5, a, b) go out in exactly that order.
     */
    @Override // unnamed.SessionService
    public final int queryStatus(int i, String str, String str2) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(i);
        data.writeString(str);
        data.writeString(str2);
        Parcel reply = transactForReply(data, 1);
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override // unnamed.SessionService
    public final int sendWithExtras(int i, String str, String str2, Bundle bundle) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(i);
        data.writeString(str);
        data.writeString(str2);
        int nullFlag = BundleParcelUtil.NULL_FLAG;
        // The 1 written before the Bundle contents marks it as present. The bundle must be
        // non-null, because writeToParcel is called on it directly and a null throws
        // NullPointerException.
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        Parcel reply = transactForReply(data, 10);
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override // unnamed.SessionService
    public final Bundle fetchBundle(String str, String str2, Bundle bundle) throws RemoteException {
        Parcel data = obtainData();
        // Takes no int argument and writes the constant 9 where other methods write their int.
        data.writeInt(9);
        data.writeString(str);
        data.writeString(str2);
        int nullFlag = BundleParcelUtil.NULL_FLAG;
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        Parcel reply = transactForReply(data, 902);
        Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
        Bundle bundle2 = (Bundle) BundleParcelUtil.readBundle(reply);
        reply.recycle();
        return bundle2;
    }

    @Override // unnamed.SessionService
    public final Bundle requestBundle(String str, String str2, String str3) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(3);
        data.writeString(str);
        data.writeString(str2);
        data.writeString(str3);
        // A null string follows the three strings, so the remote side sees four string fields.
        data.writeString(null);
        Parcel reply = transactForReply(data, 3);
        Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
        Bundle bundle = (Bundle) BundleParcelUtil.readBundle(reply);
        reply.recycle();
        return bundle;
    }

    @Override // unnamed.SessionService
    public final Bundle sendBundleWithId(int i, String str, String str2, String str3, Bundle bundle) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(i);
        data.writeString(str);
        data.writeString(str2);
        data.writeString(str3);
        data.writeString(null);
        int nullFlag = BundleParcelUtil.NULL_FLAG;
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        Parcel reply = transactForReply(data, 8);
        Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
        Bundle bundle2 = (Bundle) BundleParcelUtil.readBundle(reply);
        reply.recycle();
        return bundle2;
    }

    @Override // unnamed.SessionService
    public final Bundle fetchResult(String str, String str2, String str3) throws RemoteException {
        Parcel data = obtainData();
        // Also writes 3 first, like requestBundle, but omits the trailing null string and uses
        // code 4 instead of 3.
        data.writeInt(3);
        data.writeString(str);
        data.writeString(str2);
        data.writeString(str3);
        Parcel reply = transactForReply(data, 4);
        Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
        Bundle bundle = (Bundle) BundleParcelUtil.readBundle(reply);
        reply.recycle();
        return bundle;
    }

    @Override // unnamed.SessionService
    public final Bundle submitBundle(int i, String str, String str2, String str3, Bundle bundle) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(i);
        data.writeString(str);
        data.writeString(str2);
        data.writeString(str3);
        int nullFlag = BundleParcelUtil.NULL_FLAG;
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        Parcel reply = transactForReply(data, 11);
        Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
        Bundle bundle2 = (Bundle) BundleParcelUtil.readBundle(reply);
        reply.recycle();
        return bundle2;
    }

    @Override // unnamed.SessionService
    public final Bundle exchangeBundles(int i, String str, String str2, Bundle bundle, Bundle bundle2) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(i);
        data.writeString(str);
        data.writeString(str2);
        int nullFlag = BundleParcelUtil.NULL_FLAG;
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        // The second Bundle gets its own presence flag, written after the first Bundle's contents.
        data.writeInt(1);
        bundle2.writeToParcel(data, 0);
        Parcel reply = transactForReply(data, 901);
        Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
        Bundle bundle3 = (Bundle) BundleParcelUtil.readBundle(reply);
        reply.recycle();
        return bundle3;
    }

    @Override // unnamed.SessionService
    public final void registerListener(String str, Bundle bundle, SessionListener listener) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(25);
        data.writeString(str);
        int nullFlag = BundleParcelUtil.NULL_FLAG;
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        // The listener goes out as a strong binder after the Bundle so the remote side can call
        // back into it.
        data.writeStrongBinder(listener);
        try {
            // Flag 1 is IBinder.FLAG_ONEWAY with no reply Parcel, so the call returns without
            // waiting and remote exceptions are not reported. data is recycled even if transact
            // throws.
            this.remote.transact(2101, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    @Override // unnamed.SessionService
    public final void requestCallback(String str, Bundle bundle, SessionCallback callback) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(12);
        data.writeString(str);
        int nullFlag = BundleParcelUtil.NULL_FLAG;
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        data.writeStrongBinder(callback);
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(1201, data, reply, 0);
            // readException rethrows an exception reported by the remote side; both parcels are
            // recycled in finally either way.
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
