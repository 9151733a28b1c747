/*
 * Plain holder for a timestamped, typed byte payload.
 */
package unnamed;

public final class UsbPacket {
    public long timestamp;
    public byte[] payload;
    public int type;
}
