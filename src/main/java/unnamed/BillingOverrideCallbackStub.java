/*
 * Receives one-way callbacks over Binder: transaction code 1 carries a single int, which is read,
 * checked for leftover bytes and handed to the wrapped FutureOwner, while any other code is
 * reported back as unhandled by returning false.
 */
package unnamed;

import android.os.Parcel;

// Binder stub for IBillingOverrideServiceCallback; transaction 1 delivers an int result.
public final class BillingOverrideCallbackStub extends RemoteStub {
    public final FutureOwner callback;

    public BillingOverrideCallbackStub(FutureOwner callback) {
        super("com.google.android.apps.play.billingtestcompanion.aidl.IBillingOverrideServiceCallback");
        this.callback = callback;
    }

    @Override
    public final boolean dispatchTransact(int code, Parcel data, Parcel reply) {
        if (code == 1) {
            int overrideResponseCode = data.readInt();
            checkFullyConsumed(data);
            callback.set(overrideResponseCode);
            return true;
        }
        return false;
    }
}
