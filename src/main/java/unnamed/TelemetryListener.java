/*
 * Callbacks handing a receiver byte blocks, frames and payloads, numeric samples, named flags,
 * text and coded events.
 */
package unnamed;

public interface TelemetryListener {
   void onBlock(byte[] data);

   void onEvent(int code, String message);

   void onFlag(String name, boolean value);

   void onFrame(byte[] data);

   void onPayload(byte[] data);

   void onSample(byte[] data, boolean valid, double first, boolean hasSecond, double second, double third, double fourth, double fifth);

   void onText(String text, boolean value);
}
