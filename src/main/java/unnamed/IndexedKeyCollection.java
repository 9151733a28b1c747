/*
 * A collection of column names. Iteration and size come from the key list, while contains asks the
 * log file's column index instead of scanning the list.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

public final class IndexedKeyCollection extends AbstractCollection<String> {

    public final LogFile index;
    public final ArrayList<String> keys;

    public IndexedKeyCollection(ArrayList<String> keys, LogFile index) {
        this.keys = keys;
        this.index = index;
    }

    @Override
    public boolean contains(Object o) {
        return o instanceof String
                && this.index.indexOfColumn((String) o) >= 0;
    }

    @Override
    public Iterator<String> iterator() {
        return this.keys.iterator();
    }

    @Override
    public int size() {
        return this.keys.size();
    }
}
