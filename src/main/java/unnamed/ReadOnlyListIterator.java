/*
 * Cursor-based list iterator over an ImmutableList that moves in both directions and refuses add
 * and set.
 */
package unnamed;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A read-only {@link java.util.ListIterator} over the elements of a list.
 */
public final class ReadOnlyListIterator extends ReadOnlyIterator implements ListIterator {
    /**
     * The size is read once at construction; hasNext compares the cursor against this stored
     * value, not the list's current size.
     */
    public final int size;
    public final ImmutableList list;
    /**
     * The cursor sits between elements: next reads at index and then advances, while previous
     * steps back and then reads. For example, with size 3 and index 3, hasNext is false and
     * previous returns element 2, leaving index at 2.
     */
    public int index;

    public ReadOnlyListIterator(ImmutableList list, int index) {
        super();

        int size2 = list.size();
        // The starting index is checked against the size before any field is set.
        DashPrefs.checkPositionIndex(index, size2);

        this.size = size2;
        this.index = index;
        this.list = list;
    }

    public final Object getItem(int index) {
        return this.list.get(index);
    }

    @Override
    public final void add(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.size;
    }

    @Override
    public final boolean hasPrevious() {
        return this.index > 0;
    }

    @Override
    public final Object next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        } else {
            return this.getItem(this.index++);
        }
    }

    @Override
    public final int nextIndex() {
        return this.index;
    }

    @Override
    public final Object previous() {
        if (!this.hasPrevious()) {
            throw new NoSuchElementException();
        } else {
            return this.getItem(--this.index);
        }
    }

    @Override
    public final int previousIndex() {
        // Returns -1 at the start of the list.
        return this.index - 1;
    }

    @Override
    public final void set(Object o) {
        throw new UnsupportedOperationException();
    }
}
