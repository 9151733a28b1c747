/*
 * Callback interface for a byte array plus a boolean flag from the caller.
 */
package unnamed;

public interface BytesReceiver {
  public void receive(byte[] data, boolean log);
}
