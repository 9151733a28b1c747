package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;

/**
 * Play's answer to the update info request: an error code fails the task, otherwise the task
 * gets the update's state, the newer version code and the screen that starts the update.
 */
public final class UpdateInfoCallback extends AppUpdateCallbackStub {
    public final String packageName;

    public UpdateInfoCallback(UpdateService service, TaskCompleter completer, String packageName) {
        super(service, UpdateService.logger, completer);
        this.packageName = packageName;
    }

    @Override
    public void onPrimaryBundle(Bundle bundle) {
        super.onPrimaryBundle(bundle);
        int code = bundle == null ? -2 : bundle.getInt("error.code", 0);
        if (code != 0) {
            updateListener.setException(new CodedException(code, "Install Error(" + code + ")"));
            return;
        }
        ConnectionInfo info = new ConnectionInfo();
        info.versionCode = bundle.getInt("version.code", -1);
        info.state = bundle.getInt("update.availability", 0);
        info.statusCode = bundle.getInt("install.status", 0);
        info.pendingIntent = (PendingIntent) bundle.getParcelable("blocking.intent");
        info.intent = info.pendingIntent;
        updateListener.setResult(info);
    }
}
