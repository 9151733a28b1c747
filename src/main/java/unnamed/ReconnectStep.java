package unnamed;

/**
 * One write of the reconnect stop that switches output tests left on back off: the page number,
 * the page code, the byte offset in the page and the bytes.
 */
public final class ReconnectStep {
    public final int page;
    public final int offset;
    public final int address;
    public final byte[] data;

    public ReconnectStep(int page, int offset, int address, byte[] data) {
        this.page = page;
        this.offset = offset;
        this.address = address;
        this.data = data;
    }
}
