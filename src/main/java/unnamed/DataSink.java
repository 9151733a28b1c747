/*
 * Receiver for byte payloads with a compressed flag, message names and text values.
 */
package unnamed;

public interface DataSink {
    void onData(byte[] data, boolean compressed);

    void onMessage(String name);

    void onText(String value);
}
