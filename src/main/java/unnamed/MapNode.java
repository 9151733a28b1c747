/*
 * Holds one fixed key and value, and compares and hashes them the way Map.Entry specifies; next
 * and prev are the only mutable fields, and they are links set by the owning map.
 */
package unnamed;

import java.util.Map;

/** One entry of a SafeIterableMap, linked to its neighbours in insertion order. */
public final class MapNode implements Map.Entry {
    public final Object key;
    public final Object value;
    public MapNode next;
    public MapNode prev;

    public MapNode(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object setValue(Object value) {
        // The value is final, so entries reached through iteration cannot be changed.
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        // Only another MapNode can be equal, so another Map.Entry type with the same key and value
        // compares false.
        if (!(other instanceof MapNode)) return false;
        MapNode that = (MapNode) other;
        return key.equals(that.key) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return key.hashCode() ^ value.hashCode();
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
