/*
 * Reports the end of a prepare step. It clears the shared pending marker, logs the outcome and its
 * duration, and forwards the result to every listener in the owner's list.
 */
package unnamed;

import android.os.SystemClock;

import java.util.ArrayList;

public final class PrepareCallbackFanout implements EventCallback {
    public final MultiCallback3 owner;
    public final long startedAt;

    public PrepareCallbackFanout(MultiCallback3 owner, long startedAt) {
        this.owner = owner;
        this.startedAt = startedAt;
    }

    @Override
    public final void onEvent(TuneController o, String message) {
        // The marker is cleared only if it still points at this owner, so a newer prepare's marker
        // stays in place.
        if (TuneController.pendingPrepare == owner) {
            TuneController.pendingPrepare = null;
        }
        TuneController.prepareStatus = "";
        // A non-null result logs "ready", and null logs "failed" with the message. Started at
        // 1,000 with the clock now at 1,450, it logs "prepare ready in 450 ms".
        DiagnosticLog.log(
                "AUTOTUNE",
                "prepare "
                        + (o != null ? "ready" : Utils.concat3Strings("failed (", message, ")"))
                        + " in "
                        + (SystemClock.elapsedRealtime() - startedAt)
                        + " ms");
        // Iterates over a copy, so listeners that change the list during the callback don't
        // disturb the loop.
        ArrayList list = new ArrayList((ArrayList) owner.target);
        int size = list.size();
        int i = 0;
        while (i < size) {
            Object listener = list.get(i);
            i++;
            ((EventCallback) listener).onEvent(o, message);
        }
    }
}
