package unnamed;

import android.content.Context;
import android.os.SystemClock;

/**
 * The safety request of AutoTuneController.checkTuneGate. Once page 8 reads back whole, it is
 * burned as it stands in RAM (under SAFETY) and read back for its CRC; TaggedCallback.onStatus
 * then clears the pending edits and hands the page to listener, or tells listener the error.
 * label names in the log who asked.
 */
public final class SafetyCheckCallback implements BaseListener2 {
    public final BaseListener2 listener;
    public final Context context;
    public final String label;
    // The page as read before the burn; null until then.
    public byte[] page;

    public SafetyCheckCallback(BaseListener2 callback, Context context, String name) {
        this.listener = callback;
        this.context = context;
        this.label = name;
    }

    @Override
    public void onData(byte[] data) {
        if (page == null) {
            EcuConnection connection = EcuConnection.current;
            // A short read, or a link gone meanwhile, burns nothing.
            if (data == null || data.length < TuneUtil.getSizeForId(8) || connection == null) {
                onError(TuneUtil.getStringOrFallback(context, 3246));
                return;
            }
            page = data;
            connection.send(EcuConnection.burnRequest(8), TuneMode.SAFETY, this);
            return;
        }
        BurnHelper.readBackPage(context, TuneUtil.getSizeForId(8), "", SystemClock.elapsedRealtime(),
                new TaggedCallback(2, page, this));
    }

    @Override
    public void onError(String message) {
        DiagnosticLog.log("AT", label + ": " + (page == null ? "read failed: " : "burn failed: ") + message);
        listener.onError(message);
    }
}
