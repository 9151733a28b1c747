package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The client's connection to Play's update service. Both events are handled on the client's
 * own thread, in order with the calls that wait for the service.
 */
public final class AppUpdateServiceConnection implements ServiceConnection {
    public final RemoteServiceClient client;

    public AppUpdateServiceConnection(RemoteServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        client.logger.log("ServiceConnectionImpl.onServiceConnected(%s)", name);
        client.handler().post(new AppUpdateConnected(this, service));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.logger.log("ServiceConnectionImpl.onServiceDisconnected(%s)", name);
        client.handler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (client.lock) {
                    client.resetConnection();
                }
            }
        });
    }
}
