/*
 * Holds one slot's fixed id, request code, flags and PendingIntent, plus an armed flag that starts
 * false and is the only field that can change.
 */
package unnamed;

import android.app.PendingIntent;

public final class ActionSlot {
    public boolean armed = false;
    public final int id;
    public final int requestCode;
    public final int flags;
    public final PendingIntent pendingIntent;
    public ActionSlot(int id, int action,
                      int flags, long firstTime,
                      long secondTime, PendingIntent alternate,
                      PendingIntent pending, PendingIntent secondary,
                      PendingIntent tertiary) {
        this.id = id;
        // The action argument is stored here as requestCode.
        this.requestCode = action;
        this.flags = flags;
        
        this.pendingIntent = pending;
    }
}
