/*
 * Exposes the keys of an IndexedMap as a live Collection: queries and removals go straight to the
 * map, while add and addAll always throw UnsupportedOperationException. Presence is a non-negative
 * result from map.a, and positions are passed to map.k and map.i, so nothing is cached here.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

public final class KeyCollectionView implements Collection {
    public final IndexedMap map;

    public KeyCollectionView(IndexedMap map) {
        this.map = map;
    }

    @Override
    public final boolean add(Object object) { throw new UnsupportedOperationException(); }

    @Override
    public final boolean addAll(Collection collection) { throw new UnsupportedOperationException(); }

    @Override
    public final void clear() { this.map.clear(); }

    @Override
    public final boolean contains(Object object) {
        return this.map.a(object) >= 0;
    }

    @Override
    public final boolean containsAll(Collection collection) {
        Iterator it = collection.iterator();
        // Stops at the first element not present; an empty argument returns true.
        while (it.hasNext()) {
            if (!contains(it.next()))
                return false;
        }
        return true;
    }

    @Override
    public final boolean isEmpty() { return this.map.isEmpty(); }

    @Override
    public final Iterator iterator() {
        return new CollectionIterator(this.map, 1);
    }

    @Override
    public final boolean remove(Object object) {
        IndexedMap o = this.map;
        int indexIn = o.a(object);
        if (indexIn >= 0) {
            o.i(indexIn);
            return true;
        }
        return false;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        IndexedMap o = this.map;
        int size = o.size;
        boolean modified = false;
        // After each o.i(i) both i and size drop by one, so the same index is read again and the
        // loop bound follows the shrinking map.
        for (int i = 0; i < size; i++) {
            if (collection.contains(o.k(i))) {
                o.i(i);
                i--;
                size--;
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        IndexedMap o = this.map;
        int size = o.size;
        boolean modified = false;
        for (int i = 0; i < size; i++) {
            // Same stepping back as removeAll, with the test inverted so keys the argument lacks
            // are dropped.
            if (!collection.contains(o.k(i))) {
                o.i(i);
                i--;
                size--;
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public final int size() { return this.map.size; }

    @Override
    public final Object[] toArray(Object[] objArr) {
        IndexedMap o = this.map;
        int size = o.size;
        // A too-short array is replaced by a new one of the same component type, so the caller's
        // array is only filled when it has room.
        if (objArr.length < size) {
            objArr = (Object[]) Array.newInstance(
                    objArr.getClass().getComponentType(), size);
        }
        for (int i = 0; i < size; i++) {
            objArr[i] = o.k(i);
        }
        // A longer array gets null right after the last key, e.g. length 5 with 3 keys sets index
        // 3 and leaves index 4 as it was.
        if (objArr.length > size) {
            objArr[size] = null;
        }
        return objArr;
    }

    @Override
    public final Object[] toArray() {
        IndexedMap o = this.map;
        int size = o.size;
        // Always a new Object array sized to the map, filled in index order.
        Object[] result = new Object[size];
        for (int i = 0; i < size; i++) {
            result[i] = o.k(i);
        }
        return result;
    }
}
