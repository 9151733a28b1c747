/*
 * Plain holder for a labelled, described byte buffer and size.
 */
package unnamed;

public final class BinaryMessage {
    public String label = "";
    public String description = "";
    public byte[] bytes;
    public int size;
}
