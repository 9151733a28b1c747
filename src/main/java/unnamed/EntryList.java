/*
 * Presents an ImmutableEntrySet's entries as a random-access list without copying them: size reads
 * the set's count, and each get builds a fresh immutable entry from two adjacent slots.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Objects;

/** Index-addressable list view of the entries of an {@link ImmutableEntrySet}. */
public final class EntryList extends ImmutableList {
    public final ImmutableEntrySet source;

    public EntryList(ImmutableEntrySet source) {
        this.source = source;
    }

    @Override
    public boolean isSubList() {
        return true;
    }

    @Override
    public java.util.Map.Entry get(int index) {
        ImmutableEntrySet set = this.source;
        int i = index;
        DashPrefs.checkElementIndex(i, set.count);
        Object[] array = set.entries;
        // keys and values alternate in the backing array
        int offset = i + i;
        // Example: after the index is checked against count, index 2 reads the key at slot 4 and
        // the value at slot 5. A null in either slot throws NullPointerException.
        Object key = array[offset];
        Objects.requireNonNull(key);
        Object value = array[offset + 1];
        Objects.requireNonNull(value);
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    @Override
    public int size() {
        return this.source.count;
    }
}
