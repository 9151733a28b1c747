/*
 * Callback interface that receives one raw byte array per call.
 */
package unnamed;

public interface BytesConsumer {
  public void consume(byte[] raw);
}
