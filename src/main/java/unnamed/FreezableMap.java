/*
 * LinkedHashMap that rejects changes once frozen and rejects null keys and values. Its equals and
 * hashCode compare and hash byte[] values by content, so two maps holding arrays with the same
 * bytes are equal. UNMODIFIABLE is a shared empty frozen instance.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

// Map that can be made read-only; byte[] values are compared and hashed by content.
public final class FreezableMap extends LinkedHashMap {
    public static final FreezableMap UNMODIFIABLE;
    /**
     * Only the no-argument constructor sets this to true, so maps built with the Map constructor
     * start frozen.
     */
    public boolean mutable;

    static {
        FreezableMap m = new FreezableMap();
        UNMODIFIABLE = m;
        m.mutable = false;
    }

    public FreezableMap() {
        this.mutable = true;
    }

    public FreezableMap(Map map) {
        super(map);
    }

    public static int hashValue(Object obj) {
        if (obj instanceof byte[]) {
            byte[] b = (byte[]) obj;
            // Hashes the whole array with its length as the first argument; a result of 0 is
            // replaced by 1, so an array never hashes to 0.
            int h = Bytes.hash(b.length, 0, b.length, b);
            return h == 0 ? 1 : h;
        } else if (obj instanceof k70) {
            throw new UnsupportedOperationException();
        } else {
            return obj.hashCode();
        }
    }

    public final void checkMutable() {
        if (!this.mutable) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void clear() {
        checkMutable();
        super.clear();
    }

    @Override
    public Set entrySet() {
        // An empty map returns the shared empty set instead of its own entry view.
        return isEmpty() ? Collections.emptySet() : super.entrySet();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Map)) {
            return false;
        }
        Map map = (Map) obj;
        if (this == map) {
            return true;
        }
        if (size() != map.size()) {
            return false;
        }
        for (Object obj2 : entrySet()) {
            Map.Entry entry = (Map.Entry) obj2;
            if (!map.containsKey(entry.getKey())) {
                return false;
            }
            Object value = entry.getValue();
            Object value2 = map.get(entry.getKey());
            // Content comparison is used only when both values are byte arrays; in any other case
            // equals decides, so a byte[] never equals a non-array.
            if (!(value instanceof byte[]) || !(value2 instanceof byte[])) {
                if (!value.equals(value2)) {
                    return false;
                }
            } else if (!Arrays.equals((byte[]) value, (byte[]) value2)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int i = 0;
        for (Object obj : entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            // Summing key-xor-value terms makes the result independent of iteration order,
            // matching how equals ignores order.
            i += hashValue(entry.getKey()) ^ hashValue(entry.getValue());
        }
        return i;
    }

    @Override
    public Object put(Object obj, Object obj2) {
        checkMutable();
        // Calling getClass() throws NullPointerException for a null key or value before anything
        // is stored.
        obj.getClass();
        obj2.getClass();
        return super.put(obj, obj2);
    }

    @Override
    public void putAll(Map map) {
        checkMutable();
        // Every entry is checked before super.putAll, so a single null key or value leaves the map
        // unchanged.
        for (Object obj : map.keySet()) {
            obj.getClass();
            map.get(obj).getClass();
        }
        super.putAll(map);
    }

    @Override
    public Object remove(Object obj) {
        checkMutable();
        return super.remove(obj);
    }
}
