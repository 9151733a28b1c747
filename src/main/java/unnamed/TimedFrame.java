package unnamed;

/** A realtime frame and the elapsedRealtime at which it arrived. */
public final class TimedFrame {
    public final byte[] data;
    public final long time;

    public TimedFrame(byte[] data, long time) {
        this.data = data;
        this.time = time;
    }
}
