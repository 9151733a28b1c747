/*
 * Android Binder stub whose transaction handling depends on the kind fixed by the constructor. For
 * kind 0, user-range codes must carry the interface token and then go to the subclass's
 * dispatchTransact. For kind 1, the subclass must also implement BundleReceiver, and codes 2 and 3
 * unmarshal an optional Bundle, check that the parcel is fully read and deliver the Bundle. In
 * both kinds, codes above 0xffffff first get the framework's Binder handling.
 */
package unnamed;

import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub of two kinds: kind 0 binds to an interface descriptor and hands
 * every transaction to {@link #dispatchTransact}; kind 1 reads a {@link Bundle}
 * for transaction codes 2 and 3 and passes it to a {@link BundleReceiver}.
 */
public abstract class RemoteStub extends Binder implements IInterface {

    public final int kind;

    public RemoteStub() {
        super();
        this.kind = 1;
    }

    public RemoteStub(String interfaceDescriptor) {
        super();
        this.kind = 0;
        // Registers this object as the local interface for the descriptor, which
        // getInterfaceDescriptor later returns for enforceInterface.
        this.attachInterface(this, interfaceDescriptor);
    }

    public static void checkFullyConsumed(Parcel parcel) {
        // Bytes left after reading mean the sender wrote more than this side parsed; the exception
        // message carries the unread count.
        int dataAvail = parcel.dataAvail();
        if (dataAvail > 0) {
            throw new BadParcelableException(
                    Utils.concatIntAndString(dataAvail, "Parcel data not fully consumed, unread size: "));
        }
    }

    /**
     * Handles a transaction of a kind 0 stub; returns whether it was handled.
     */
    public abstract boolean dispatchTransact(int id, Parcel payload, Parcel result);

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int id, Parcel payload, Parcel result, int flags)
            throws RemoteException {
        switch (this.kind) {
            case 0: {
                boolean handled = false;
                if (id > 0xffffff) {
                    // codes above the user range go to the framework first
                    handled = super.onTransact(id, payload, result, flags);
                } else {
                    // Rejects the call unless the parcel starts with the expected interface token.
                    payload.enforceInterface(this.getInterfaceDescriptor());
                }
                if (handled) {
                    return true;
                }
                return dispatchTransact(id, payload, result);
            }
            default: {
                if (id > 0xffffff) {
                    if (super.onTransact(id, payload, result, flags)) {
                        return true;
                    }
                } else {
                    payload.enforceInterface(this.getInterfaceDescriptor());
                }
                // Kind 1 subclasses must implement BundleReceiver or this cast throws.
                BundleReceiver receiver = (BundleReceiver) this;
                switch (id) {
                    case 2: {
                        // A leading nonzero int marks a Bundle that follows; zero stands for null.
                        Bundle bundle = payload.readInt() != 0 ? Bundle.CREATOR.createFromParcel(payload) : null;
                        checkFullyConsumed(payload);
                        receiver.onPrimaryBundle(bundle);
                        return true;
                    }
                    case 3: {
                        Bundle bundle = payload.readInt() != 0 ? Bundle.CREATOR.createFromParcel(payload) : null;
                        checkFullyConsumed(payload);
                        receiver.onSecondaryBundle(bundle);
                        return true;
                    }
                    // Unknown codes report the transaction as unhandled.
                    default:
                        return false;
                }
            }
        }
    }
}
