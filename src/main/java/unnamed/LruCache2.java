/*
 * LinkedHashMap that evicts its eldest entry once size passes a limit set by mode: 8 for mode 0,
 * 4000 for mode 1 and 6 otherwise.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruCache2 extends LinkedHashMap {
    public final int mode;

    public LruCache2() {
        super();
        this.mode = 0;
    }

    public LruCache2(int capacity, float loadFactor, boolean lruPolicy, int mode) {
        // With lruPolicy true the map keeps access order, so the least recently used entry is
        // dropped. For example, in mode 0 the ninth distinct key evicts one entry.
        super(capacity, loadFactor, lruPolicy);
        this.mode = mode;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        switch(this.mode) {
            case 0:
                return this.size() > 8;
            case 1:
                return this.size() > 4000;
            default:
                return this.size() > 6;
        }
    }
}
