/*
 * Turns an update lookup result or failure into one ToastMessenger.postUpdate(type, version) call.
 * Errors are logged and reported as 0, 0.
 */
package unnamed;

public final class UpdateResultHandler implements ErrorCallback, Callback2 {
    public final ToastMessenger listener;

    public UpdateResultHandler(ToastMessenger listener) {
        this.listener = listener;
    }

    @Override // unnamed.Callback2
    public void accept(Object obj) {
        ConnectionInfo connectionInfo = (ConnectionInfo) obj;
        // If connectionType throws, the type stays 0 and the version is then also reported as 0.
        int connectionType = 0;
        try {
            connectionType = PermissionHelper.connectionType(connectionInfo);
        } catch (Throwable th) {
        }
        this.listener.postUpdate(connectionType, connectionType != 0 ? connectionInfo.versionCode : 0);
    }

    @Override // unnamed.ErrorCallback
    public void onError(Exception exc) {
        // Logs only the exception's class name.
        DiagnosticLog.log("UPDATE", "Play: no update info (" + exc.getClass().getSimpleName() + ")");
        this.listener.postUpdate(0, 0);
    }
}
