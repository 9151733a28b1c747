/*
 * Exposes the keys of an IndexedMap as a live Set. Lookups, removals and clear act directly on the
 * backing map, so changes show in both, while add and addAll throw UnsupportedOperationException,
 * as with a standard Map key set. Iteration is handed to a CollectionIterator built over the map
 * with argument 0. The hash, retain and array methods walk the map by index through size and
 * keyAt.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class KeySetView implements Set {
    public final IndexedMap map;

    public KeySetView(IndexedMap indexedMap) {
        this.map = indexedMap;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Set, java.util.Collection
    public final void clear() {
        // Clearing the view empties the whole backing map, values included.
        this.map.clear();
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean contains(Object obj) {
        return this.map.containsKey(obj);
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean containsAll(Collection collection) {
        return this.map.containsAll(collection);
    }

    @Override
    public final boolean equals(Object obj) {
        IndexedMap indexedMap = this.map;
        // Follows the Set contract: equal only to a Set of the same size whose elements are all
        // keys here. Any NullPointerException or ClassCastException raised during the comparison
        // counts as not equal instead of propagating.
        if (this == obj) {
            return true;
        }
        if (obj instanceof Set) {
            Set set = (Set) obj;
            try {
                if (indexedMap.size != set.size() || !indexedMap.containsAll(set)) {
                    return false;
                }
                return true;
            } catch (NullPointerException | ClassCastException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        IndexedMap indexedMap = this.map;
        // Sums the key hash codes, counting null as 0 and ignoring order, so the result matches
        // any other Set holding the same keys. For example, keys with hashes 3 and 5 give 8. Int
        // overflow simply wraps.
        int hash = 0;
        for (int i = indexedMap.size - 1; i >= 0; i--) {
            Object keyAt = indexedMap.keyAt(i);
            hash += keyAt == null ? 0 : keyAt.hashCode();
        }
        return hash;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override // java.util.Set, java.util.Collection, java.lang.Iterable
    public final Iterator iterator() {
        return new CollectionIterator(this.map, 0);
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean remove(Object obj) {
        IndexedMap indexedMap = this.map;
        // A negative index means the key is absent, so the map is left unchanged and false is
        // returned.
        int indexOf = indexedMap.indexOf(obj);
        if (indexOf < 0) {
            return false;
        }
        indexedMap.removeAt(indexOf);
        return true;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean removeAll(Collection collection) {
        IndexedMap indexedMap = this.map;
        // Reports a change by comparing sizes before and after. For example, going from 5 to 3
        // returns true, while elements that are absent or repeated leave the size, and the answer,
        // unchanged.
        int count = indexedMap.size;
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            indexedMap.remove(it.next());
        }
        return count != indexedMap.size;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean retainAll(Collection collection) {
        IndexedMap indexedMap = this.map;
        int count = indexedMap.size;
        // Walks from the last index down, so a removal at i only affects positions that have
        // already been checked.
        for (int i = count - 1; i >= 0; i--) {
            if (!collection.contains(indexedMap.keyAt(i))) {
                indexedMap.removeAt(i);
            }
        }
        return count != indexedMap.size;
    }

    @Override // java.util.Set, java.util.Collection
    public final int size() {
        return this.map.size;
    }

    @Override // java.util.Set, java.util.Collection
    public final Object[] toArray(Object[] array) {
        IndexedMap indexedMap = this.map;
        int count = indexedMap.size;
        // Follows the toArray(T[]) contract. A too-small array is replaced by a new one of the
        // same component type and exact size. When the given array is longer, the slot just after
        // the last key is set to null; for example, 3 keys into a length-5 array nulls index 3 and
        // leaves index 4 as it was.
        if (array.length < count) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), count);
        }
        for (int i = 0; i < count; i++) {
            array[i] = indexedMap.keyAt(i);
        }
        if (array.length > count) {
            array[count] = null;
        }
        return array;
    }

    @Override // java.util.Set, java.util.Collection
    public final Object[] toArray() {
        IndexedMap indexedMap = this.map;
        int count = indexedMap.size;
        // Always a new Object[] of exactly size elements in index order, empty when the map is
        // empty.
        Object[] array = new Object[count];
        for (int i = 0; i < count; i++) {
            array[i] = indexedMap.keyAt(i);
        }
        return array;
    }
}
