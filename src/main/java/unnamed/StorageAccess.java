package unnamed;

import android.os.Build;

/** Whether reading shared storage takes the runtime storage permission on this device. */
public abstract class StorageAccess {
    /**
     * Android 6 to 12 grant READ_EXTERNAL_STORAGE at run time; before 6 it comes with the install,
     * and from 13 on it no longer opens other apps' files.
     */
    public static boolean usesRuntimePermissions() {
        return Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 33;
    }
}
