/*
 * Every lookup by key or by value is a linear scan using Objects.equals. Null keys and values are
 * therefore allowed, and the cost of a lookup grows with the size of the map. Replacing a value
 * leaves the entry at its position. Removing an entry shifts every later entry down by one, so the
 * index of each of those entries changes.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

/**
 * A map that keeps its keys and values in two arrays, in insertion order, so that each entry is
 * reached by its index as well as by its key. Its key set, values and entry set are live views.
 * The one-letter members are the index API under the names that KeyCollectionView and
 * ArrayMapEntryIterator call.
 */
public class IndexedMap extends AbstractMap {
    /**
     * keys and values are parallel arrays: keys[i] and values[i] form entry i for every i below
     * size. Slots from size onward are kept null.
     */
    public Object[] keys = new Object[4];
    public Object[] values = new Object[4];
    public int size;

    /**
     * Returns the first match in insertion order. put never adds a key that is already present, so
     * there is at most one match.
     */
    public final int indexOf(Object key) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(keys[i], key)) {
                return i;
            }
        }
        return -1;
    }

    public final int indexOfValue(Object value) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(values[i], value)) {
                return i;
            }
        }
        return -1;
    }

    public final Object keyAt(int index) {
        return keys[index];
    }

    public final Object valueAt(int index) {
        return values[index];
    }

    public final Object setValueAt(int index, Object value) {
        Object old = values[index];
        values[index] = value;
        return old;
    }

    /** Removes the entry at index; the later entries move down by one. */
    public final Object removeAt(int index) {
        Object old = values[index];
        // Trace: with keys [a, b, c], removeAt(0) copies the two later entries down one place,
        // size becomes 2, and slot 2 is set to null so the arrays keep no stale reference.
        System.arraycopy(keys, index + 1, keys, index, size - index - 1);
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        keys[size] = null;
        values[size] = null;
        return old;
    }

    public final int a(Object value) {
        return indexOfValue(value);
    }

    public final Object g(int index) {
        return keyAt(index);
    }

    public final Object k(int index) {
        return valueAt(index);
    }

    public final Object i(int index) {
        return removeAt(index);
    }

    public final Object j(int index, Object value) {
        return setValueAt(index, value);
    }

    /**
     * Tests each element of the collection as a key, not as an entry or a value.
     */
    public final boolean containsAll(Collection collection) {
        for (Object key : collection) {
            if (indexOf(key) < 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final Object put(Object key, Object value) {
        // An existing key keeps its slot and returns the old value. A new key is appended and
        // returns null, which is also what an existing key mapped to null returns.
        int index = indexOf(key);
        if (index >= 0) {
            return setValueAt(index, value);
        }
        // Both arrays double together when full: from 4 to 8, then 16, and so on.
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        keys[size] = key;
        values[size] = value;
        size++;
        return null;
    }

    @Override
    public final Object get(Object key) {
        int index = indexOf(key);
        // Returns null both for a missing key and for a key mapped to null. containsKey tells the
        // two cases apart.
        return index >= 0 ? values[index] : null;
    }

    @Override
    public final boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    @Override
    public final boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    @Override
    public final Object remove(Object key) {
        int index = indexOf(key);
        return index >= 0 ? removeAt(index) : null;
    }

    @Override
    public final void clear() {
        // Only the used slots are cleared. The arrays keep the capacity they have grown to.
        Arrays.fill(keys, 0, size, null);
        Arrays.fill(values, 0, size, null);
        size = 0;
    }

    @Override
    public final int size() {
        return size;
    }

    @Override
    public final boolean isEmpty() {
        return size == 0;
    }

    @Override
    public final Set keySet() {
        // A new view object is made on each call.
        return new KeySetView(this);
    }

    @Override
    public final Collection values() {
        return new KeyCollectionView(this);
    }

    @Override
    public final Set entrySet() {
        return new AbstractSet() {
            @Override
            public Iterator iterator() {
                return new ArrayMapEntryIterator(IndexedMap.this);
            }

            // Reads the field on each call, so the size follows later puts and removals.
            @Override
            public int size() {
                return size;
            }
        };
    }
}
