package unnamed;

/**
 * One frame as FileUtil2.readFrame reads it: the id (status) byte, the payload, whether the CRC32
 * matched, and the CRC received.
 */
public final class RealtimeFrame {
    public final int id;
    public final byte[] payload;
    public final boolean ok;
    public final long crc;

    public RealtimeFrame(int id, byte[] payload, boolean ok, long crc) {
        this.id = id;
        this.payload = payload;
        this.ok = ok;
        this.crc = crc;
    }
}
