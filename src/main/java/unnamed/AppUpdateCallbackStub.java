package unnamed;

import android.os.Bundle;
import android.os.IInterface;

public abstract class AppUpdateCallbackStub extends RemoteStub implements IInterface {

    public final AcknowledgeParams sender;
    public final UpdateService service;
    public final TaskCompleter updateListener;

    public AppUpdateCallbackStub(UpdateService service, AcknowledgeParams sender,
                                 TaskCompleter updateListener) {
        this.service = service;
        this.attachInterface(this,
                "com.google.android.play.core.appupdate.protocol.IAppUpdateServiceCallback");
        this.sender = sender;
        this.updateListener = updateListener;
    }

    public void onRequestInfo(Bundle bundle) {
        this.service.serviceConnection.release(this.updateListener);
        this.sender.log("onRequestInfo", new Object[0]);
    }

    public void onCompleteUpdate(Bundle bundle) {
        this.service.serviceConnection.release(this.updateListener);
        this.sender.log("onCompleteUpdate", new Object[0]);
    }

}
