/*
 * Lists come in two kinds here: ArrayImmutableList over the front of an array, and OffsetList, a
 * sublist view over another list. The shared base answers search, equality, hashing and iteration
 * using only get and size. construct and copyOf are the ways in, and both return the one
 * EMPTY_LIST when there are no elements.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.RandomAccess;

/**
 * A read-only list that holds no nulls. Every mutator throws UnsupportedOperationException.
 */
public abstract class ImmutableList extends ImmutableCollectionBase implements List, RandomAccess {
    /**
     * Returned by construct, copyOf and subList for every empty result.
     */
    public static final ImmutableList EMPTY_LIST = new ArrayImmutableList(ImmutableCollectionBase.EMPTY_ARRAY, 0);
    public static final ReadOnlyListIterator EMPTY = new ReadOnlyListIterator(EMPTY_LIST, 0);

    /** A list over the first length elements of the array, which it keeps without copying. */
    public static ImmutableList construct(int length, Object[] array) {
        return length == 0 ? EMPTY_LIST : new ArrayImmutableList(array, length);
    }

    /** The elements of the collection, in its order; a null element throws. */
    public static ImmutableList copyOf(Collection collection) {
        // An ImmutableList that is not a sublist view is returned as it is. A sublist is copied
        // into its own array rather than handed back as a view.
        if (collection instanceof ImmutableList && !((ImmutableList) collection).isSubList()) {
            return (ImmutableList) collection;
        }
        // By the Collection contract toArray gives a new array, which construct then keeps without
        // a second copy. The null scan runs over that array, so an input such as [a, null] fails
        // with "at index 1".
        Object[] array = collection.toArray();
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                DatabaseMapper.throwNullPointer("at index " + i);
            }
        }
        return construct(array.length, array);
    }

    @Override
    public final ImmutableList elementIterator() {
        return this;
    }

    @Override
    public boolean isSubList() {
        // copyOf reads this flag to decide whether a list can be reused unchanged.
        return false;
    }

    @Override
    public int copyInto(Object[] dst) {
        // dst must have room for size() elements from index 0. The number of elements written is
        // returned.
        int size = size();
        for (int i = 0; i < size; i++) {
            dst[i] = get(i);
        }
        return size;
    }

    @Override
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    public final ListIterator listIterator(int index) {
        return new ReadOnlyListIterator(this, index);
    }

    @Override
    public final boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public final int indexOf(Object o) {
        // A null probe returns -1 without a scan, so contains(null) is false rather than throwing.
        if (o != null) {
            for (int i = 0, n = size(); i < n; i++) {
                if (o.equals(get(i))) return i;
            }
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object o) {
        if (o != null) {
            for (int i = size() - 1; i >= 0; i--) {
                if (o.equals(get(i))) return i;
            }
        }
        return -1;
    }

    @Override
    public ImmutableList subList(int from, int to) {
        // DashPrefs.checkPositionIndexes checks the bounds against size(). The full range returns
        // this list and an empty range EMPTY_LIST. Any other range makes a view: with size 5,
        // subList(1, 4) gives an OffsetList starting at 1 with length 3.
        DashPrefs.checkPositionIndexes(from, to, size());
        int length = to - from;
        if (length == size()) {
            return this;
        }
        return length == 0 ? EMPTY_LIST : new OffsetList(this, from, length);
    }

    @Override
    public final Object set(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void add(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(int index, Collection elements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof List)) return false;
        List list = (List) other;
        int size = size();
        if (size != list.size()) return false;
        // The other list is walked with its own iterator, so a list without fast indexed access is
        // not read by index. Since the sizes already match, it.next() is called exactly size
        // times.
        Iterator it = list.iterator();
        for (int i = 0; i < size; i++) {
            if (!Objects.equals(get(i), it.next())) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // This is the java.util.List hash formula, so the list hashes like an ArrayList with the
        // same elements. For [1, 2] it is 31 * (31 * 1 + 1) + 2 = 994.
        int hash = 1;
        for (int i = 0, n = size(); i < n; i++) {
            hash = 31 * hash + get(i).hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }

    /** The list over an array's first elements. */
    public static final class ArrayImmutableList extends ImmutableList {
        /**
         * The array may be longer than size. Only its first size slots belong to the list.
         */
        public final transient Object[] array;
        public final transient int size;

        public ArrayImmutableList(Object[] array, int size) {
            this.array = array;
            this.size = size;
        }

        @Override
        public Object get(int index) {
            // The index is checked against size, not array.length, so slots past the end can't be
            // reached.
            DashPrefs.checkElementIndex(index, size);
            return array[index];
        }

        @Override
        public int size() {
            return size;
        }

        /**
         * Together with getStart and getEnd, this gives the slice [0, size) of the array that the
         * list occupies.
         */
        @Override
        public Object[] getBackingArray() {
            return array;
        }

        @Override
        public int getStart() {
            return 0;
        }

        @Override
        public int getEnd() {
            return size;
        }

        @Override
        public int copyInto(Object[] dst) {
            System.arraycopy(array, 0, dst, 0, size);
            return size;
        }
    }
}
