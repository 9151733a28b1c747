/*
 * Presents the keys of an ArrayBackedMap as an immutable set. Membership is a map lookup, so a key
 * mapped to null counts as absent; iteration, copying and the list view come from the supplied
 * ArrayCollection, and size comes from the map's entry count.
 */
package unnamed;

import java.util.Iterator;

public final class ImmutableMapKeySet extends ImmutableSetBase {
    public final transient ArrayCollection list;
    public final transient ArrayBackedMap map;

    public ImmutableMapKeySet(ArrayBackedMap map, ArrayCollection list) {
        this.map = map;
        this.list = list;
    }

    @Override
    public final ImmutableList createAsList() {
        return this.list;
    }

    @Override
    public final int copyInto(Object[] array) {
        return this.list.copyInto(array);
    }

    @Override
    public final boolean contains(Object obj) {
        return this.map.get(obj) != null;
    }

    @Override
    public final Iterator iterator() {
        return this.list.listIterator(0);
    }

    @Override
    public final int size() {
        return this.map.entryCount;
    }
}
