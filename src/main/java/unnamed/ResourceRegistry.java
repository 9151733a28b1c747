/*
 * Extends SafeIterableMap with a HashMap from keys to MapNode objects; lookup returns null for an
 * absent key.
 */
package unnamed;

import java.util.HashMap;

public final class ResourceRegistry extends SafeIterableMap {
    public final HashMap registry = new HashMap();

    public ResourceRegistry() {
    }

    public final MapNode lookup(Object key) {
        return (MapNode) this.registry.get(key);
    }
}
