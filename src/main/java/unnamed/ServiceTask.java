/*
 * Runs one update-service request as a SafeTask: execute branches on kind, either passing a
 * carried request to RemoteServiceClient.bindAndRun or calling the bound service for a package
 * name. Replies go to callback objects that hold completer.
 */
package unnamed;

import android.os.RemoteException;

/**
 * One call to the update service. Kind 0 asks for the update info, kind 1 completes a downloaded
 * update; kind 2 runs on the client's thread and binds the service for the request it carries.
 */
public final class ServiceTask extends SafeTask {
    public final int kind;
    public final Object owner;
    public final TaskCompleter completer;
    public final Object argument;

    public ServiceTask(UpdateService service, TaskCompleter completion, TaskCompleter completer, String packageName, int kind) {
        super(completion);
        this.kind = kind;
        this.owner = service;
        this.completer = completer;
        this.argument = packageName;
    }

    /**
     * Same as the kind-taking UpdateService constructor with kind fixed at 0, but completion and
     * completer come in the other parameter order.
     */
    public ServiceTask(UpdateService service, TaskCompleter completion, String packageName, TaskCompleter completer) {
        super(completion);
        this.kind = 0;
        this.owner = service;
        this.completer = completer;
        this.argument = packageName;
    }

    public ServiceTask(RemoteServiceClient client, TaskCompleter completion, TaskCompleter completer, ServiceTask request, int kind) {
        super(completion);
        this.kind = kind;
        this.owner = client;
        this.completer = completer;
        this.argument = request;
    }

    @Override
    public void execute() {
        // Kind 2 holds a RemoteServiceClient and a ServiceTask, so it must return before the
        // UpdateService and String casts below.
        if (kind == 2) {
            ((RemoteServiceClient) owner).bindAndRun((ServiceTask) argument, completer);
            return;
        }
        UpdateService service = (UpdateService) owner;
        String packageName = (String) argument;
        try {
            if (kind == 0) {
                service.serviceClient.service.requestUpdateInfo(packageName, service.requestBundle(),
                        new UpdateInfoCallback(service, completer, packageName));
            } else {
                service.serviceClient.service.requestUpdateDownload(packageName, service.requestBundle(),
                        new BundleCallback(service, UpdateService.logger, completer));
            }
        } catch (RemoteException e) {
            // Any kind other than 0 is logged as completeUpdate; the RemoteException still reaches
            // completer wrapped in a RuntimeException, so the task ends in failure.
            UpdateService.logger.error(e, kind == 0 ? "requestUpdateInfo(%s)" : "completeUpdate(%s)", packageName);
            completer.setException(new RuntimeException(e));
        }
    }
}
