/*
 * Keeps elements in slots 0..size-1 of array; later slots are spare room, and every mutator calls
 * ensureMutable and bumps modCount.
 */
package unnamed;

import java.util.Arrays;

/**
 * A repeated message field: a list over the first size slots of an array. EMPTY is shared and
 * frozen; tail(capacity) gives a mutable copy with room for that many elements.
 */
public final class ProtoEmptyList extends ModifiableAbstractList implements TailableList {
    public static final ProtoEmptyList EMPTY = new ProtoEmptyList(new Object[0], 0, false);

    public Object[] array;
    public int size;

    public ProtoEmptyList(Object[] array, int size, boolean mutable) {
        super(mutable);
        this.array = array;
        this.size = size;
    }

    @Override
    public ProtoEmptyList tail(int capacity) {
        // A capacity below size would drop elements; Arrays.copyOf pads the extra slots with null,
        // and the copy is mutable even when this list is frozen.
        if (capacity < size) {
            throw new IllegalArgumentException();
        }
        return new ProtoEmptyList(Arrays.copyOf(array, capacity), size, true);
    }

    @Override
    public Object get(int index) {
        DashPrefs.checkElementIndex(index, size);
        return array[index];
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean add(Object element) {
        ensureMutable();
        if (size == array.length) {
            // Grows by half plus one, never below 10: length 0 becomes 10, length 10 becomes 16.
            array = Arrays.copyOf(array, Math.max(array.length * 3 / 2 + 1, 10));
        }
        array[size++] = element;
        modCount++;
        return true;
    }

    @Override
    public void add(int index, Object element) {
        ensureMutable();
        DashPrefs.checkPositionIndex(index, size);
        if (size == array.length) {
            array = Arrays.copyOf(array, Math.max(array.length * 3 / 2 + 1, 10));
        }
        // Shifts slots index..size-1 right by one; with index equal to size nothing moves and this
        // appends.
        System.arraycopy(array, index, array, index + 1, size - index);
        array[index] = element;
        size++;
        modCount++;
    }

    @Override
    public Object set(int index, Object element) {
        ensureMutable();
        DashPrefs.checkElementIndex(index, size);
        Object old = array[index];
        array[index] = element;
        modCount++;
        return old;
    }

    @Override
    public Object remove(int index) {
        ensureMutable();
        DashPrefs.checkElementIndex(index, size);
        Object old = array[index];
        System.arraycopy(array, index + 1, array, index, size - index - 1);
        // The slot vacated by the shift is cleared so the array no longer holds the last element
        // twice.
        array[--size] = null;
        modCount++;
        return old;
    }
}
