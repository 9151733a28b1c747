/*
 * Implements the read-only Map contract over an ArrayBackedMap's keyValues array and entryCount,
 * so every subclass must itself be an ArrayBackedMap or the casts throw ClassCastException.
 * Subclasses supply get and size; containsKey and getOrDefault both route through get. entrySet,
 * keySet and values build their views once and reuse them, and hashCode, equals, toString and
 * containsValue read through those same cached views. Every mutator throws
 * UnsupportedOperationException.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Base for immutable maps backed by an {@link ArrayBackedMap}'s key/value
 * array. Entry, key and value views are created lazily and cached; all
 * mutating operations throw {@link UnsupportedOperationException}.
 */
public abstract class ImmutableMapBase implements Map, Serializable {

    /**
     * Transient, so the views are not serialized; after deserialization they are null and the
     * getters rebuild them on first use.
     */
    public transient ImmutableEntrySet entrySetCache;
    public transient ImmutableMapKeySet keySetCache;
    public transient ArrayCollection valuesCache;

    /**
     * @see java.util.Map#get(java.lang.Object)
     */
    @Override
    public abstract Object get(Object key);

    /**
     * @see java.util.Map#entrySet()
     */
    @Override
    public final Set entrySet() {
        ImmutableEntrySet set = this.entrySetCache;
        // Builds the view on the first call and caches it, so later calls return the same object.
        if (set == null) {
            ArrayBackedMap map = (ArrayBackedMap) this;
            return this.entrySetCache = new ImmutableEntrySet(map, map.keyValues, map.entryCount);
        }
        return set;
    }

    /**
     * @see java.util.Map#keySet()
     */
    @Override
    public final Set keySet() {
        ImmutableMapKeySet set = this.keySetCache;
        if (set == null) {
            ArrayBackedMap map = (ArrayBackedMap) this;
            // Keys and values share keyValues; this collection differs from the values collection
            // only in its first argument, 0 here and 1 there.
            ArrayCollection keys = new ArrayCollection(0, map.entryCount, map.keyValues);
            return this.keySetCache = new ImmutableMapKeySet(map, keys);
        }
        return set;
    }

    /**
     * @see java.util.Map#values()
     */
    @Override
    public final Collection values() {
        ArrayCollection vc = this.valuesCache;
        if (vc == null) {
            ArrayBackedMap map = (ArrayBackedMap) this;
            return this.valuesCache = new ArrayCollection(1, map.entryCount, map.keyValues);
        }
        return vc;
    }

    /**
     * @see java.util.Map#getOrDefault(java.lang.Object, java.lang.Object)
     */
    @Override
    public final Object getOrDefault(Object key, Object defVal) {
        Object result;
        // A key mapped to null reads as absent here, so getOrDefault returns defVal for it.
        return (result = this.get(key)) != null ? result : defVal;
    }

    /**
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    @Override
    public final boolean containsKey(Object key) {
        // Same null rule: a key whose value is null reports false.
        return this.get(key) != null;
    }

    /**
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    @Override
    public final boolean containsValue(Object value) {
        ArrayCollection vc = this.valuesCache;
        if (vc == null) {
            ArrayBackedMap map = (ArrayBackedMap) this;
            // Fills the same cache that values() uses, so a later values() call returns this
            // collection.
            vc = this.valuesCache = new ArrayCollection(1, map.entryCount, map.keyValues);
        }
        return vc.contains(value);
    }

    /**
     * @see java.util.Map#isEmpty()
     */
    @Override
    public final boolean isEmpty() {
        // size() is left to the subclass.
        return this.size() == 0;
    }

    /**
     * @see java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public final Object put(Object key, Object value) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see java.util.Map#clear()
     */
    @Override
    public final void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * @see java.util.Map#remove(java.lang.Object)
     */
    @Override
    public final Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see java.util.Map#putAll(java.util.Map)
     */
    @Override
    public final void putAll(Map m) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode() {
        ImmutableEntrySet e;
        if ((e = this.entrySetCache) == null) {
            ArrayBackedMap map = (ArrayBackedMap) this;
            e = this.entrySetCache = new ImmutableEntrySet(map, map.keyValues, map.entryCount);
        }
        // sum of the entries' hash codes, null entries counting as 0
        int hash = 0;
        for (Object object : e) {
            hash += object == null ? 0 : object.hashCode();
        }
        return hash;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object obj) {
        // Equal to any Map whose entry set equals this one's, regardless of the other map's class.
        return this == obj ||
                (obj instanceof Map) && this.entrySet().equals(((Map) obj).entrySet());
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        int sz = ((ArrayBackedMap) this).entryCount;
        if (sz < 0) {
            DatabaseMapper.throwIllegalArgument(Utils.concatIntAndString(sz, "size cannot be negative but was: "));
            return null;
        }
        // Guesses 8 characters per entry, computed in long so a large count cannot overflow int,
        // and capped at 2^30; for 3 entries the builder starts at 24 chars.
        int startingCapacity = (int) Math.min(sz * 8L, 0x40000000L);
        StringBuilder builder = new StringBuilder(startingCapacity);
        builder.append('{');
        // Suppresses the separator before the first entry, so 2 entries print as {a=1, b=2}.
        boolean first = true;
        ImmutableEntrySet entrySet = (ImmutableEntrySet) this.entrySet();
        for (Object o : entrySet) {
            Entry entry = (Entry) o;
            if (!first) {
                builder.append(", ");
            }
            builder.append(entry.getKey());
            builder.append('=');
            builder.append(entry.getValue());
            first = false;
        }
        builder.append('}');
        return builder.toString();
    }
}
