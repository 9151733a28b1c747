/*
 * Callback for a block write that, on success, requests a read back from the ECU and, on failure,
 * logs and shows the error through the owning controller.
 */
package unnamed;

/**
 * Listener for a block write: when data arrives it sends the follow-up
 * frame, and on failure it reports the error through the controller.
 */
public final class SerialWriteCallback implements BaseListener2 {

    public final AutoTuneController owner;
    public final String tag;
    public final int width;
    public final boolean enabled;
    public final byte[] payload;
    public final int height;
    public final double scale;
    public final int flags;

    public SerialWriteCallback(AutoTuneController controller, int width, byte[] payload, String tuneText, int height, int flags, double scale, boolean enabled) {
        this.owner = controller;
        this.width = width;
        this.payload = payload;
        this.tag = tuneText;
        this.height = height;
        this.scale = scale;
        this.flags = flags;
        this.enabled = enabled;
    }

    @Override
    public final void onData(byte[] buffer) {
        // The received buffer is ignored; the follow-up request uses only width, and MultiCallback
        // gets this object to continue the chain.
        EcuConnection.current.send(EcuConnection.readRequest(8, this.width, 2), null, new MultiCallback(8, this));
    }

    @Override
    public final void onError(String message) {
        String logMessage = Utils.concatStrings("write failed: ", message);
        // Title and body both embed the error message through TuneUtil.formatText.
        String title = TuneUtil.formatText(this.owner.activity, 3230, message);
        String body = TuneUtil.formatText(this.owner.activity, 3231, message);
        this.owner.logAndToast(tag, logMessage, title, body, false);
    }
}
