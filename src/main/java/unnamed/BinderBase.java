package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a Binder interface: the remote object and the interface descriptor that every
 * call's data starts with.
 */
public abstract class BinderBase implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public BinderBase(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** A new parcel holding the interface token; the caller recycles it. */
    public final Parcel obtainData() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Sends the call and waits; the data is recycled, the reply goes to the caller. */
    public final Parcel transactForReply(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        boolean answered = false;
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            answered = true;
            return reply;
        } finally {
            data.recycle();
            if (!answered) {
                reply.recycle();
            }
        }
    }
}
