/*
 * Dialog choice listener that carries everything needed for two ways of getting files. One way
 * starts the stored intent for a result with the stored request code. The other passes the stored
 * message resource, MIME type, permissions, file list and callback unchanged to
 * FileScanHelper.scanForFiles.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

public final class IntentLaunchListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Intent intent;
    public final int requestCode;
    public final Runnable onSuccess;
    public final int messageRes;
    public final String mimeType;
    public final String[] permissions;
    public final File[] files;
    public final FileCallback callback;

    public IntentLaunchListener(Activity activity, Intent intent, int requestCode, Runnable onSuccess,
                         int messageRes, String mimeType, String[] permissions, File[] files, FileCallback callback) {
        this.activity = activity;
        this.intent = intent;
        this.requestCode = requestCode;
        this.onSuccess = onSuccess;
        this.messageRes = messageRes;
        this.mimeType = mimeType;
        this.permissions = permissions;
        this.files = files;
        this.callback = callback;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // First item launches the intent; any other choice, or a failed launch, falls back to the file scan.
        if (which == 0) {
            // The try also covers onSuccess, so an exception thrown by onSuccess after a
            // successful launch still leads to the file scan.
            try {
                this.activity.startActivityForResult(this.intent, this.requestCode);
                if (this.onSuccess != null) {
                    this.onSuccess.run();
                }

                // Returning here is what keeps a successful launch from also starting the scan.
                return;
            } catch (Throwable ignored) {
            }
        }

        Activity activity = this.activity;
        File[] files = this.files;
        int messageRes = this.messageRes;
        String mimeType = this.mimeType;
        String[] permissions = this.permissions;
        FileCallback callback = this.callback;
        FileScanHelper.scanForFiles(activity, messageRes, mimeType, permissions, files, callback);
    }
}
