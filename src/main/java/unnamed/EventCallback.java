/*
 * Callback that receives a tune controller together with a text event.
 */
package unnamed;

public interface EventCallback {
    void onEvent(TuneController tuneController, String str);
}
