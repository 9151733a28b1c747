/*
 * Completes a connection to the app-update service when run as a task. The received binder becomes
 * either the in-process AppUpdateService or a proxy around it, is stored on the connection's
 * client, and gets the client's death recipient linked to it. Then the client's connecting flag is
 * cleared, and each call queued in pendingCalls is run in order before the queue is emptied.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Iterator;

public final class AppUpdateConnected extends SafeTask {
    public final IBinder service;
    public final AppUpdateServiceConnection connection;

    public AppUpdateConnected(AppUpdateServiceConnection connection, IBinder service) {
        this.connection = connection;
        this.service = service;
    }

    @Override
    public final void execute() {
        RemoteServiceClient remoteServiceClient = (RemoteServiceClient) this.connection.client;
        int level = BaseDefaults.DEFAULT_METHOD;
        IBinder binder = this.service;
        AppUpdateService appUpdateService = null;
        if (binder != null) {
            IInterface localInterface = binder.queryLocalInterface("com.google.android.play.core.appupdate.protocol.IAppUpdateService");
            // queryLocalInterface returns the service object itself when it lives in this process;
            // otherwise calls have to go through the binder proxy.
            if (localInterface instanceof AppUpdateService) {
                appUpdateService = (AppUpdateService) localInterface;
            } else {
                appUpdateService = new AppUpdateServiceProxy(binder);
            }
        }
        remoteServiceClient.service = appUpdateService;
        AcknowledgeParams logger = remoteServiceClient.logger;
        logger.info("linkToDeath");
        try {
            remoteServiceClient.service.asBinder().linkToDeath(remoteServiceClient.deathRecipient, 0);
        } catch (RemoteException e) {
            logger.error(e, "linkToDeath failed");
        }
        remoteServiceClient.connecting = false;
        // Run the calls that were queued while the service was connecting
        Iterator it = remoteServiceClient.pendingCalls.iterator();
        while (it.hasNext()) {
            ((Runnable) it.next()).run();
        }
        remoteServiceClient.pendingCalls.clear();
    }
}
