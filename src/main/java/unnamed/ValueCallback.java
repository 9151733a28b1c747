/*
 * Receives one array of double values per call to onValues.
 */
package unnamed;

public interface ValueCallback {
    void onValues(double[] values);
}
