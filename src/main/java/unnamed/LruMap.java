/*
 * Access-ordered map that evicts its least recently used entry whenever a put leaves it holding
 * more than config.limit entries.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap extends LinkedHashMap {
    public final TileCache config;

    public LruMap(TileCache config) {
        super(64, 0.75f, true);
        this.config = config;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        return size() > config.limit;
    }
}
