/*
 * Holds a fixed set of elements in an array for iteration and copying, plus a separate
 * open-addressed table for membership tests. The hash code is stored rather than computed, and the
 * list view, copy and iterator all work over the first size entries of elements.
 */
package unnamed;

import java.util.Iterator;

/** Immutable hash set backed by an element array and an open-addressed lookup table. */
public final class ImmutableHashSet extends ImmutableSetBase {
    public static final Object[] EMPTY_ARRAY2 = new Object[0];

    /** Shared empty instance. */
    public static final ImmutableHashSet EMPTY = new ImmutableHashSet(
            ImmutableHashSet.EMPTY_ARRAY2, 0, ImmutableHashSet.EMPTY_ARRAY2, 0, 0);

    public final transient Object[] elements;

    public final transient int hash;

    public final transient Object[] table;

    public final transient int mask;

    public final transient int size;

    /**
     * Arguments are stored as given; contains relies on mask fitting the table and on each probe
     * chain reaching an empty slot.
     */
    public ImmutableHashSet(Object[] elements, int hash, Object[] table, int mask, int size) {
        this.elements = elements;
        this.hash = hash;
        this.table = table;
        this.mask = mask;
        this.size = size;
    }

    @Override
    public int copyInto(Object[] dst) {
        System.arraycopy(elements, 0, dst, 0, size);
        return size;
    }

    @Override
    public int getEnd() {
        return size;
    }

    @Override
    public boolean contains(Object target) {
        // Null and an empty table, as in EMPTY, answer false without probing.
        if (target != null && table.length != 0) {
            // Linear probing from the mixed hash.
            for (int spot = FileUtil2.mixHash(target.hashCode()); ; spot++) {
                // Masking each step wraps the probe back to slot 0 after the last slot; a null
                // slot means the element was never inserted.
                spot &= mask;
                Object candidate = table[spot];
                if (candidate == null) {
                    return false;
                } else if (candidate.equals(target)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getStart() {
        return 0;
    }

    @Override
    public Object[] getBackingArray() {
        return elements;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public ImmutableList createAsList() {
        return ImmutableList.construct(size, elements);
    }

    @Override
    public Iterator iterator() {
        return elementIterator().listIterator(0);
    }

    @Override
    public int size() {
        return size;
    }
}
