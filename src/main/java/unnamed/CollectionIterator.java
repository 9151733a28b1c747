/*
 * Walks an IndexedMap by position and yields either its keys or its values. Each next() reads the
 * entry at the current cursor and then advances the cursor. remove() deletes the entry that next()
 * last returned and steps the cursor and the cached size back, so iteration carries on without
 * skipping an element. The size is read once at construction and is then changed only by remove().
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Index-based iterator over a {@link IndexedMap}. Mode 0 yields {@code keyAt(i)}, any other
 * mode yields {@code valueAt(i)}; {@code remove()} removes the last returned index.
 */
public final class CollectionIterator extends Object implements Iterator {

    /**
     * Index of the next entry to return, counting from 0 and running up to size.
     */
    public int cursor;
    public int size;
    /**
     * Set by next() and cleared by remove(), so each returned element can be removed at most once.
     */
    public boolean canRemove;

    public int mode;
    public IndexedMap owner;

    public CollectionIterator(IndexedMap holder, int mode) {
        this(holder.size);
        this.mode = mode;
        // Both branches store the same holder, so mode affects only what next() reads.
        switch (mode) {
            case 1:
                this.owner = holder;
                break;
            default:
                this.owner = holder;
                break;
        }

    }

    public CollectionIterator(int s) {
        this.size = s;
    }

    @Override
    public boolean hasNext() {
        return cursor < size;
    }

    @Override
    public Object next() {
        boolean hasNext = hasNext();
        if (hasNext) {
            Object key;
            int idx = cursor;
            switch (mode) {
                case 0:
                    key = owner.keyAt(idx);
                    break;
                default:
                    key = owner.valueAt(idx);
                    break;
            }
            cursor++;
            canRemove = true;
            return key;
        } else throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        if (canRemove) {
            // Example: size 3, after one next() the cursor is 1; remove() deletes index 0 and sets
            // the cursor to 0 and the size to 2, so the next call returns the entry that moved
            // down into index 0.
            int prevIndex = cursor - 1;
            cursor = prevIndex;
            switch (mode) {
                case 0:
                    owner.removeAt(prevIndex);
                    break;
                default:
                    owner.removeAt(prevIndex);
                    break;
            }
            size--;
            canRemove = false;
        } else
            DatabaseMapper.throwIllegalState("Call next() before removing an element.");
    }

}
