package unnamed;

/**
 * What a decoding step hands back besides the new position: an int (a), a long (b) or an
 * object (d, a byte string or a message); c is the current nesting depth of messages and groups.
 */
public final class jw {
    public int a;
    public long b;
    public int c;
    public Object d;
}
