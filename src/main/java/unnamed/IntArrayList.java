/*
 * Stores ints in a growable primitive array behind the List interface. The Object methods unbox
 * Integer arguments and box the results. Elements fill the first size slots of array, and any
 * slots beyond them are spare capacity. Each mutator checks ensureMutable first, and structural
 * changes bump modCount. A replacement through set is not counted. EMPTY_LIST is a shared instance
 * created as not mutable.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

public final class IntArrayList extends ModifiableAbstractList
    implements RandomAccess, FreezableList {
    public static final int[] EMPTY = new int[0];
    /**
     * Created with mutable false and sharing EMPTY. Mutators reach ensureMutable before they
     * change anything.
     */
    public static final IntArrayList EMPTY_LIST = new IntArrayList(EMPTY, 0, false);

    /**
     * Only the first size entries are elements. The length may be larger.
     */
    public int[] array;
    public int size;

    public IntArrayList(int[] array, int size, boolean mutable) {
        super(mutable);
        this.array = array;
        this.size = size;
    }

    @Override
    public void add(int index, Object element) {
        // A null element throws NullPointerException here, and a non-Integer throws
        // ClassCastException, before the list is changed.
        int i = (Integer) element;
        ensureMutable();
        if (index >= 0 && index <= size) {
            int newStart = index + 1;
            if (size < array.length) {
                // Shifts the tail right by one to free the slot at index.
                System.arraycopy(array, index, array, newStart, size - index);
            } else {
                // Grows by about half, to at least 10. A length of 0 becomes 10, and 10 becomes
                // 16. The copy leaves the gap at index directly.
                int newCapacity = Math.max(array.length * 3 / 2 + 1, 10);
                int[] grown = new int[newCapacity];
                System.arraycopy(array, 0, grown, 0, index);
                System.arraycopy(array, index, grown, newStart, size - index);
                array = grown;
            }
            array[index] = i;
            size++;
            modCount++;
            return;
        }
        DatabaseMapper.checkIndex(index, size);
    }

    @Override
    public boolean addAll(Collection collection) {
        ensureMutable();
        // Forces a NullPointerException for a null collection before anything is read.
        collection.getClass();
        if (!(collection instanceof IntArrayList)) {
            return super.addAll(collection);
        }
        IntArrayList other = (IntArrayList) collection;
        int incoming = other.size;
        if (incoming == 0) {
            return false;
        }
        // Guards the sum from int overflow. With size Integer.MAX_VALUE − 2, adding 3 throws
        // instead of wrapping.
        int remaining = Integer.MAX_VALUE - size;
        if (remaining < incoming) {
            throw new OutOfMemoryError();
        }
        int required = size + incoming;
        if (required > array.length) {
            // Grows to exactly the needed length, with no spare capacity.
            array = Arrays.copyOf(array, required);
        }
        System.arraycopy(other.array, 0, array, size, other.size);
        size = required;
        modCount++;
        return true;
    }

    public int getInt(int index) {
        checkIndex(index);
        return array[index];
    }

    @Override
    public boolean contains(Object element) {
        return indexOf(element) != -1;
    }

    @Override
    public IntArrayList copyWithCapacity(int minCapacity) {
        // The capacity may not drop below the element count. A zero request can only come from an
        // empty list, and it shares EMPTY.
        if (minCapacity < size) {
            throw new IllegalArgumentException();
        }
        int[] copy;
        if (minCapacity == 0) {
            copy = EMPTY;
        } else {
            copy = Arrays.copyOf(array, minCapacity);
        }
        // The copy is always mutable, even when taken from a frozen list.
        return new IntArrayList(copy, size, true);
    }

    public void addInt(int value) {
        ensureMutable();
        if (size == array.length) {
            int newCapacity = Math.max(array.length * 3 / 2 + 1, 10);
            int[] grown = new int[newCapacity];
            System.arraycopy(array, 0, grown, 0, size);
            array = grown;
        }
        array[size++] = value;
        modCount++;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IntArrayList)) {
            return super.equals(other);
        }
        IntArrayList list = (IntArrayList) other;
        if (size != list.size) {
            return false;
        }
        int[] arr = list.array;
        for (int i = 0; i < size; i++) {
            if (array[i] != arr[i]) {
                return false;
            }
        }
        return true;
    }

    public void checkIndex(int index) {
        if (index < 0 || index >= size) {
            DatabaseMapper.checkIndex(index, size);
        }
    }

    @Override
    public Object get(int index) {
        checkIndex(index);
        return array[index];
    }

    /**
     * Matches List.hashCode for Integer elements, because an Integer hashes to its own value. This
     * keeps it consistent with equals against other lists.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        for (int i = 0; i < size; i++) {
            hash = (hash * 31) + array[i];
        }
        return hash;
    }

    @Override
    public int indexOf(Object object) {
        // A Long or other boxed number never matches, so contains returns false for it.
        if (!(object instanceof Integer)) {
            return -1;
        }
        int target = (Integer) object;
        int len = size;
        for (int i = 0; i < len; i++) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object remove(int index) {
        ensureMutable();
        checkIndex(index);
        int removed = array[index];
        if (index < size - 1) {
            // Shifts the elements after index left by one. Removing the last element needs no
            // copy.
            System.arraycopy(array, index + 1, array, index, size - index - 1);
        }
        size--;
        modCount++;
        return removed;
    }

    @Override
    public void removeRange(int from, int to) {
        ensureMutable();
        if (to < from) {
            throw new IndexOutOfBoundsException("toIndex < fromIndex");
        }
        // Moves the tail down over the gap. With size 5, from 1 and to 3, elements 3 and 4 move to
        // 1 and 2, and size becomes 3.
        System.arraycopy(array, to, array, from, size - to);
        int removed = to - from;
        size -= removed;
        modCount++;
    }

    @Override
    public Object set(int index, Object element) {
        int newValue = (Integer) element;
        ensureMutable();
        checkIndex(index);
        int oldValue = array[index];
        array[index] = newValue;
        // A replacement is not a structural change, so modCount stays the same.
        return oldValue;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean add(Object object) {
        int i = (Integer) object;
        addInt(i);
        return true;
    }
}
