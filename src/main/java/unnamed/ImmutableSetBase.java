/*
 * Base for immutable sets: builds hash-table-backed instances from arrays and supplies Set
 * equality and hashing. construct deduplicates by open addressing into a power-of-two table,
 * rebuilds with a smaller table when duplicates leave it oversized, and picks the empty, singleton
 * or table-backed form by the final count. The list view is built on first request and kept in a
 * transient field.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public abstract class ImmutableSetBase extends ImmutableCollectionBase implements Set {
    public transient ImmutableList asListCache;

    public static final int ZERO_HASH = 0;

    // Returns the power-of-two hash table size for the given element count (load factor 0.7).
    public static int chooseTableSize(int maxElements) {
        // Counts below 2 are raised to 2, giving a table of 4; otherwise the loop doubles from the
        // highest power of two below size until the 0.7 load holds, so 5 gives 8 (5.6 ≥ 5) and 7
        // gives 16 (5.6 < 7, then 11.2).
        int size = Math.max(maxElements, 2);
        if (size < 0x2CCCCCCC) {
            int table = Integer.highestOneBit(size - 1);
            do {
                table += table;
            } while (table * 0.7 < size);
            return table;
        }
        // Past the first bound the table is capped at 2^30, the largest power of two a positive
        // int can hold; larger counts go to DatabaseMapper.throwIllegalArgument.
        if (size < 1073741824) {
            return 1073741824;
        }
        DatabaseMapper.throwIllegalArgument("collection too large");
        return 0;
    }

    // Builds an immutable set from the first length elements of array, dropping duplicates.
    // The array is compacted in place; a null element is reported with its index.
    public static ImmutableSetBase construct(int length, Object... array) {
        switch (length) {
            case 0:
                return ImmutableHashSet.EMPTY;
            case 1:
                Object singleElem = array[0];
                Objects.requireNonNull(singleElem);
                return new SingletonImmutableSet(singleElem);
            default:
                break;
        }
        int tableSize = chooseTableSize(length);
        Object[] table = new Object[tableSize];
        int mask = tableSize - 1;
        int hashCodeAccum = 0;
        int size = 0;
        for (int i = 0; i < length; i++) {
            Object elem = array[i];
            if (elem == null) {
                // Elements before index i may already have been moved to the front by then, so the
                // caller's array is partly rearranged.
                DatabaseMapper.throwNullPointer(Utils.concatIntAndString(i, "at index "));
                return null;
            }
            int hash = elem.hashCode();
            // The raw hashCode is summed into the set's hash, while the mixed value only chooses
            // the starting slot.
            int mixed = FileUtil2.mixHash(hash);
            int probe = mixed;
            while (true) {
                // Linear probing wraps through the mask; the table always has more slots than
                // elements, so an empty slot is always reached.
                int slot = probe & mask;
                Object existing = table[slot];
                if (existing == null) {
                    // Writing unique elements back at size compacts the array in place in
                    // first-seen order: {a, b, a, c} becomes {a, b, c} with size 3.
                    array[size++] = elem;
                    table[slot] = elem;
                    hashCodeAccum += hash;
                    break;
                }
                if (existing.equals(elem)) {
                    // duplicate
                    break;
                }
                probe++;
            }
        }
        // Clear the slots left behind the deduplicated prefix
        Arrays.fill(array, size, length, null);
        if (size == 1) {
            Object unique = array[0];
            Objects.requireNonNull(unique);
            return new SingletonImmutableSet(unique);
        }
        // Example: 20 inputs need a table of 32, but with only 3 distinct chooseTableSize(3) is 8,
        // below 16, so construct runs again on the compacted prefix.
        if (chooseTableSize(size) < (tableSize / 2)) {
            // Many duplicates: rebuild with a smaller table
            return construct(size, array);
        }
        // Trim the array when it wastes too much space
        int arrayLen = array.length;
        Object[] finalArr;
        // Copied only when size is under three quarters of the array length; otherwise the
        // caller's array, null-padded past size, becomes the backing store.
        if (size < (arrayLen >> 1) + (arrayLen >> 2)) {
            finalArr = Arrays.copyOf(array, size);
        } else {
            finalArr = array;
        }
        return new ImmutableHashSet(finalArr, hashCodeAccum, table, mask, size);
    }

    // Lazily creates and caches the list view of this set.
    @Override
    public ImmutableList elementIterator() {
        ImmutableList result = asListCache;
        if (result == null) {
            result = createAsList();
            asListCache = result;
        }
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) return true;
        // Two ImmutableHashSets with different hash codes cannot be equal, so the
        // element-by-element check is skipped; any other pairing falls through to it.
        if ((other instanceof ImmutableSetBase)
                && this instanceof ImmutableHashSet
                && other instanceof ImmutableHashSet
                && hashCode() != other.hashCode()) {
            return false;
        }
        if (other == this) return true;
        if (other instanceof Set) {
            Set<?> o = (Set<?>) other;
            try {
                // A foreign set that rejects null or the element type in containsAll is read as
                // not equal.
                return size() == o.size() && containsAll(o);
            } catch (NullPointerException | ClassCastException ignored) {
                return false;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = 0;
        Iterator<?> it = iterator();
        while (it.hasNext()) {
            Object next = it.next();
            // Sums element hashes with null counted as 0, so equal sets hash alike whatever their
            // order.
            result += (next != null) ? next.hashCode() : 0;
        }
        return result;
    }

    /** A set holds its own elements, never a part of a larger array. */
    @Override
    public boolean isSubList() {
        return false;
    }

    public ImmutableList createAsList() {
        Object[] snapshot = toArray(ImmutableCollectionBase.EMPTY_ARRAY);
        return ImmutableList.construct(snapshot.length, snapshot);
    }
}
