/*
 * A callback that receives one text message per call.
 */
package unnamed;

public interface Listener {
    void onMessage(String text);
}
