package unnamed;

import android.app.PendingIntent;

/**
 * What the store's in-app update service reports: the offered version code, its availability
 * (2 = an update is available), the install status, and the intent that starts the blocking
 * update flow, with whether that flow was started already.
 */
public final class ConnectionInfo {
    public int versionCode;
    public int state;
    public int statusCode;
    public PendingIntent pendingIntent;
    public PendingIntent intent;
    public boolean started;
}
