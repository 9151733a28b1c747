package unnamed;

/**
 * Holds a byte array alongside a BaseListener2 value, both set once in the constructor.
 */
public final class KeyedBytes {
    public final byte[] data;
    
    public final BaseListener2 key;
    
    public KeyedBytes(byte[] data, BaseListener2 key) {
        this.data = data;
        this.key = key;
    }
}
