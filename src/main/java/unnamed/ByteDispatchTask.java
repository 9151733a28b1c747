/*
 * Runnable that delivers one byte array to a TelemetryListener, picking the method by kind: 1 goes
 * to onFrame, 0 to onBlock, and any other value to onPayload.
 */
package unnamed;

public final class ByteDispatchTask implements Runnable {
    public final int kind;
    public final TelemetryListener target;
    public final byte[] payload;

    public ByteDispatchTask(TelemetryListener target, byte[] payload, int loopindex) {
        this.kind = loopindex;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int k = kind;
        byte[] b = payload;
        TelemetryListener tl = target;
        switch (k) {
            case 1 -> tl.onFrame(b);
            case 0 -> tl.onBlock(b);
            default -> tl.onPayload(b);
        }
    }
}
