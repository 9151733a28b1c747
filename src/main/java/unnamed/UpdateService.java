package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The client of Google Play's in-app update service for one app. Without the Play Store on the
 * device there is no service to bind, and every call answers that the API is not available.
 */
public final class UpdateService {
    public static final AcknowledgeParams logger = new AcknowledgeParams("AppUpdateService");
    public static final String PLAY_STORE = "com.android.vending";

    public final String packageName;
    public final StorageSizeCalculator calculator;
    public final RemoteServiceClient serviceClient;

    public UpdateService(Context context, StorageSizeCalculator calculator) {
        this.packageName = context.getPackageName();
        this.calculator = calculator;
        Intent intent = new Intent("com.google.android.play.core.install.BIND_UPDATE_SERVICE").setPackage(PLAY_STORE);
        this.serviceClient = hasPlayStore(context)
                ? new RemoteServiceClient(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                        logger, "AppUpdateService", intent)
                : null;
    }

    public static boolean hasPlayStore(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(PLAY_STORE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A task that has already failed: the update API is not available on this device. */
    public static Task2 unavailableTask() {
        logger.info("onError(%d)", -9);
        TaskCompleter completer = new TaskCompleter();
        completer.setException(new CodedException(-9, "Install Error(-9): The API is not available on this device."));
        return completer.completion;
    }

    public Bundle requestBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("package.name", packageName);
        return bundle;
    }
}
