/*
 * Receives the remote update service's two bundle answers over Binder. Each answer releases this
 * callback's pending listener from the service client and then logs which request it answers,
 * "onRequestInfo" for the primary bundle and "onCompleteUpdate" for the secondary one.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;

public abstract class AppUpdateCallbackStub extends RemoteStub implements BundleReceiver {

    public final AcknowledgeParams sender;
    public final UpdateService service;
    public final TaskCompleter updateListener;

    public AppUpdateCallbackStub(UpdateService service, AcknowledgeParams sender,
                                 TaskCompleter updateListener) {
        this.service = service;
        // Registering this object as the local implementation for the descriptor lets a
        // same-process lookup of that interface return it directly instead of a proxy.
        this.attachInterface(this,
                "com.google.android.play.core.appupdate.protocol.IAppUpdateServiceCallback");
        this.sender = sender;
        this.updateListener = updateListener;
    }

    public void onPrimaryBundle(Bundle bundle) {
        // The listener is released before logging, so the service client stops holding it even if
        // logging fails.
        this.service.serviceClient.release(this.updateListener);
        this.sender.log("onRequestInfo", new Object[0]);
    }

    public void onSecondaryBundle(Bundle bundle) {
        this.service.serviceClient.release(this.updateListener);
        this.sender.log("onCompleteUpdate", new Object[0]);
    }

    /** Only the two bundle answers arrive here; other transactions are not handled. */
    @Override
    public boolean dispatchTransact(int id, android.os.Parcel payload, android.os.Parcel result) {
        return false;
    }

}
