/*
 * Callback receiving a single double value.
 */
package unnamed;

public interface ValueCallback2 {
    void onValue(double d);
}
