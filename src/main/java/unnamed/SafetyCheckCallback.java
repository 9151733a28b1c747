package unnamed;

import android.content.Context;

/**
 * The safety request of AutoTuneController.checkTuneGate. Once page 8 reads back whole, it is
 * burned as it stands in RAM (under SAFETY) and the pending tune changes count as saved; the
 * caller's callback then gets onData, or onError with the reason when the read or the burn fails.
 * name tells in the log who asked.
 */
public final class SafetyCheckCallback implements BaseListener2 {
    public final BaseListener2 callback;
    public final Context context;
    public final String name;
    // False while page 8 is read, true once its burn was sent.
    public boolean burning;

    public SafetyCheckCallback(BaseListener2 callback, Context context, String name) {
        this.callback = callback;
        this.context = context;
        this.name = name;
    }

    @Override
    public void onData(byte[] data) {
        EcuConnection connection = EcuConnection.current;
        if (!burning) {
            // A short read, or a link gone meanwhile, burns nothing.
            if (data == null || data.length < TuneUtil.getSizeForId(8) || connection == null) {
                onError(TuneUtil.getStringOrFallback(context, 3246));
                return;
            }
            burning = true;
            connection.send(EcuConnection.burnRequest(8), TuneMode.SAFETY, this);
            return;
        }
        DashPrefs.setTuneDirty(context, false);
        DashPrefs.setTuneDirtyN(context, 0);
        DashPrefs.setTuneDirtyStamp(context, -1, 0L);
        DiagnosticLog.log("AT", name + ": page 8 burned");
        callback.onData(data);
    }

    @Override
    public void onError(String message) {
        DiagnosticLog.log("AT", name + ": " + (burning ? "burn failed: " : "read failed: ") + message);
        callback.onError(message);
    }
}
