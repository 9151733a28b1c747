/*
 * Callback that receives a DataChannel change through onResult.
 */
package unnamed;

public interface ResultCallback5 {
    void onResult(DataChannel change);
}
