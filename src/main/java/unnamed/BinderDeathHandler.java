/*
 * Handles the death of a remote service's binder. It fails each pending task's completion with a
 * RemoteException that names the service, empties the pending list, and then resets the client's
 * connection while holding the client's lock.
 */
package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

public final class BinderDeathHandler implements IBinder.DeathRecipient {

    public final RemoteServiceClient client;

    public BinderDeathHandler(RemoteServiceClient client) {
        this.client = client;
    }

    @Override
    public final void binderDied() {
        RemoteServiceClient c = client;
        c.logger.log("reportBinderDeath");
        if (c.listenerRef.get() != null) {
            throw new ClassCastException();
        }
        c.logger.log("%s : Binder has died.", c.serviceName);
        for (SafeTask task : c.pendingTasks) {
            RemoteException e = new RemoteException(String.valueOf(c.serviceName).concat(
                    " : Binder has died."));
            if (task.completion != null) task.completion.setException(e);
        }
        // The list is cleared only after every queued task has received its exception.
        c.pendingTasks.clear();
        synchronized (c.lock) {
            c.resetConnection();
        }
    }
}
