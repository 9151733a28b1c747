package unnamed;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders items by a key held elsewhere. Kind 0 orders Integer positions by the int[] value at each
 * position; kind 1 orders items by the Long the map holds for them, oldest first.
 */
public final class IndexedComparator implements Comparator<Object> {
    public final int kind;
    public final Object keys;

    public IndexedComparator(int kind, Object keys) {
        this.kind = kind;
        this.keys = keys;
    }

    @Override
    public final int compare(Object a, Object b) {
        if (kind == 0) {
            int[] values = (int[]) keys;
            return Integer.compare(values[(Integer) a], values[(Integer) b]);
        }
        Map times = (Map) keys;
        return Long.compare((Long) times.get(a), (Long) times.get(b));
    }
}
