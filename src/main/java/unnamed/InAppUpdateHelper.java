/*
 * Routes this app's package name to an update service. completeUpdate2 and requestUpdateInfo2 each
 * return a pre-made unavailable task when the service has no client. Otherwise they log the call,
 * build a request task, wrap it in a second task posted to the client's handler, and return the
 * completer's task, which finishes asynchronously. Listener registration is synchronized and
 * passed to the shared registry.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InAppUpdateHelper {

    public final UpdateService manager;
    public final ListenerRegistry listeners;
    public final Context context;

    public InAppUpdateHelper(UpdateService manager, ListenerRegistry listeners, Context context) {
        super();
        this.manager = manager;
        this.listeners = listeners;
        new Handler(Looper.getMainLooper());
        this.context = context;

    }

    /**
     * Returns as soon as the work is posted, so the caller must wait on the returned task.
     */
    public final Task2 completeUpdate2() {
        String packageName = context.getPackageName();
        UpdateService service = manager;
        RemoteServiceClient client = service.serviceClient;
        if (client == null) {
            return UpdateService.unavailableTask();
        } else {
            UpdateService.logger.info("completeUpdate(%s)", packageName);
            TaskCompleter completer = new TaskCompleter();
            // The completer is passed twice, and the trailing 1 picks this request's variant; the
            // outer task with code 2 carries it to the client.
            ServiceTask request = new ServiceTask(service, completer, completer, packageName, 1);
            ServiceTask posted = new ServiceTask(client, completer, completer, request, 2);
            client.handler().post(posted);
            return completer.completion;
        }
    }

    /**
     * Uses the same posting path as completeUpdate2, with a different request constructor.
     */
    public final Task2 requestUpdateInfo2() {
        String packageName = context.getPackageName();
        UpdateService service = manager;
        RemoteServiceClient client = service.serviceClient;
        if (client == null) {
            return UpdateService.unavailableTask();
        } else {
            UpdateService.logger.info("requestUpdateInfo(%s)", packageName);
            TaskCompleter completer = new TaskCompleter();
            ServiceTask request = new ServiceTask(service, completer, packageName, completer);
            ServiceTask posted = new ServiceTask(client, completer, completer, request, 2);
            client.handler().post(posted);
            return completer.completion;
        }
    }

    public final synchronized void addListener(ValueHolder listener) {
        listeners.register(listener);
    }

    public final synchronized void removeListener(ValueHolder listener) {
        listeners.unregister(listener);
    }

}
