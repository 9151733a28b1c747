/*
 * Callback that receives a byte array and decides what to do with it.
 */
package unnamed;

public interface ByteConsumer {
    void accept(byte[] bytes);
}
