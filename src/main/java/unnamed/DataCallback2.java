/*
 * Receives byte chunks with a chunk size through onData, and an end notice through onEnd.
 */
package unnamed;

public interface DataCallback2 {

    void onData(byte[] data, long chunkSize);

    void onEnd();
}
