package unnamed;

import android.content.Context;

/**
 * Burns the page that RamHold keeps in the ECU's RAM to flash at once, instead of waiting for
 * the hold to end.
 */
public final class Burner {

    /**
     * The listener gets the ECU's reply to the burn, an empty reply when no page is held, or the
     * error text when the link isn't ready.
     */
    public static void burnNow(BaseListener2 listener, Context context, String reason) {
        int page = RamHold.currentHeldPage();
        if (page < 0) {
            listener.onData(new byte[0]);
            return;
        }
        EcuConnection connection = EcuConnection.current;
        if (connection == null || !EcuConnection.isReady()) {
            listener.onError(TuneUtil.getStringOrFallback(context, 3246));
            return;
        }
        DiagnosticLog.log("PAGE", "burn page 0x" + RamHold.b2h(page) + " now (" + reason + ")");
        connection.send(EcuConnection.burnRequest(page), TuneMode.SAFETY, listener);
    }
}
