/*
 * Receives notice that count positions from start were inserted or removed.
 */
package unnamed;

public interface RangeListener {
    void onRangeInserted(int start, int count);

    void onRangeRemoved(int start, int count);
}
