/*
 * A plain mutable record describing one page slice, with its bytes and a label.
 */
package unnamed;

public final class PageData {
    public int pageNo;
    public int offset;
    public int length;
    public int flags;
    public byte[] payload;
    public String label;
}
