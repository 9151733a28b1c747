/*
 * Wraps the listener of an ECU command so that an error can trigger a retry. onError logs and
 * posts a TaskDispatcher carrying this object to the main handler after 180 ms while the retry
 * count is above 1 and RamHold does not classify the message as held; otherwise the error goes to
 * the delegate. Data always passes straight through. The connection, payload and mode are stored
 * next to the count, and the posted task receives this object.
 */
package unnamed;

public final class RetryingSender implements ResultListener {
    public final BaseListener2 delegate;
    public final int retries;
    public final EcuConnection channel;
    public final byte[] payload;
    public final TuneMode protocol;

    public RetryingSender(BaseListener2 baseListener2, int i, EcuConnection ecuConnection, byte[] payload, TuneMode tuneMode) {
        this.delegate = baseListener2;
        this.retries = i;
        this.channel = ecuConnection;
        this.payload = payload;
        this.protocol = tuneMode;
    }

    @Override // unnamed.BaseListener2
    public final void onError(String str) {
        int i = this.retries;
        // For example, with retries 3 the log reports "(2 left)". With retries 1, or for a held
        // message, the delegate gets the error at once.
        if (i > 1 && !RamHold.isHeldMessage(str)) {
            DiagnosticLog.log("TUNE", "cmd retry after \"" + str + "\" (" + (i - 1) + " left)");
            TuneTransfer.mainHandler.postDelayed(new TaskDispatcher(0, this), 180L);
            return;
        }
        this.delegate.onError(str);
    }

    @Override // unnamed.BaseListener2
    public final void onData(byte[] data) {
        this.delegate.onData(data);
    }

    @Override // unnamed.ResultListener
    public final void onResult(int i, String str) {
        BaseListener2 baseListener2 = this.delegate;
        // Results are forwarded only when the delegate also implements ResultListener; otherwise
        // they are dropped.
        if (baseListener2 instanceof ResultListener) {
            ((ResultListener) baseListener2).onResult(i, str);
        }
    }
}
