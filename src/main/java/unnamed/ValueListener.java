/*
 * Callback that receives a single double value per call.
 */
package unnamed;

public interface ValueListener {
    void onValue(double value);
}
