/*
 * Walks an IndexedMap by index from 0 up to its size minus one. next returns the iterator itself,
 * so one object serves as the Map.Entry for the current position. The valid flag is set by next
 * and cleared by remove, and the entry methods refuse access while it is clear. lastIndex is read
 * once at construction and lowered only by this iterator's remove.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class ArrayMapEntryIterator implements Iterator, Map.Entry {
    public int currentIndex;
    public int lastIndex;
    public final IndexedMap map;
    public boolean valid;
    /**
     * Starting at -1 makes the first next move to index 0. For an empty map lastIndex is -1, so
     * hasNext is false at once and next throws NoSuchElementException.
     */
    public ArrayMapEntryIterator(IndexedMap map) {
        this.map = map;
        lastIndex = (map.size - 1);
        currentIndex = -1;
    }

    public final boolean equals(Object obj) {
        if (!valid) { DatabaseMapper.throwIllegalState("This container does not support retaining Map.Entry objects"); return false; }
        if (obj instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry) obj;
            if (CacheState.formattedTextEquals(entry.getKey(), map.g(currentIndex)) && CacheState.formattedTextEquals(entry.getValue(), map.k(currentIndex))) {
                return true;
            }
        }
        return false;
    }

    public final Object getKey() {
        if (valid) return map.g(currentIndex);
        DatabaseMapper.throwIllegalState("This container does not support retaining Map.Entry objects");
        return null;
    }

    public final Object getValue() {
        if (valid) return map.k(currentIndex);
        DatabaseMapper.throwIllegalState("This container does not support retaining Map.Entry objects");
        return null;
    }

    public final boolean hasNext() {
        return currentIndex < lastIndex;
    }

    /**
     * Key hash XOR value hash, with null counted as 0, as the Map.Entry contract defines.
     */
    public final int hashCode() {
        int i = 0;
        if (valid) {
            Object keyAt = map.g(currentIndex);
            Object valueAt = map.k(currentIndex);
            int hashCode = keyAt == null ? 0 : keyAt.hashCode();
            if (valueAt != null) i = valueAt.hashCode();
            return i ^ hashCode;
        } else {
            DatabaseMapper.throwIllegalState("This container does not support retaining Map.Entry objects");
            return 0;
        }
    }

    public final Object next() {
        if (hasNext()) {
            currentIndex++;
            valid = true;
            return this;
        }
        throw new NoSuchElementException();
    }

    /**
     * Both indexes step back after map.i, so the next call to next revisits the same index and the
     * end bound shrinks by one. Clearing valid makes a second remove without a next throw
     * IllegalStateException.
     */
    public final void remove() {
        if (valid) {
            map.i(currentIndex);
            currentIndex--;
            lastIndex--;
            valid = false;
            return;
        }
        throw new IllegalStateException();
    }

    public final Object setValue(Object obj) {
        if (valid) return map.j(currentIndex, obj);
        DatabaseMapper.throwIllegalState("This container does not support retaining Map.Entry objects");
        return null;
    }

    public final String toString() {
        return getKey() + "=" + getValue();
    }
}
