/*
 * Iterable collection of map entries linked from head to tail. Every iterator handed out is
 * recorded in a weak map. equals, hashCode and toString all walk the entries through iterator(),
 * so each of them also registers an iterator.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SafeIterableMap implements Iterable {
    public MapNode head;
    public MapNode tail;
    /**
     * Weak keys let the garbage collector drop iterators that are no longer referenced, without
     * any explicit removal; each is registered with the value false.
     */
    public final WeakHashMap iterators;
    public int size;

    public SafeIterableMap() {
        this.iterators = new WeakHashMap();
        this.size = 0;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap that = (SafeIterableMap) other;
        // Differing sizes end the comparison early. Equal sizes still require entry-by-entry
        // equality in iteration order.
        if (this.size != that.size) {
            return false;
        }
        Iterator iterator = iterator();
        Iterator iterator2 = that.iterator();
        while (true) {
            if (iterator.hasNext() && iterator2.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Object entry2 = iterator2.next();
                if ((entry == null && entry2 != null) || (entry != null && !entry.equals(entry2))) {
                    break;
                }
            } else {
                // Reached once either side runs out; the maps are equal only if both run out
                // together.
                return (iterator.hasNext() || iterator2.hasNext()) ? false : true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Iterator it = iterator();
        int result = 0;
        while (it.hasNext()) {
            // Summing entry hashes gives equal maps equal hashes, and an empty map hashes to 0.
            result += ((Map.Entry) it.next()).hashCode();
        }
        return result;
    }

    @Override
    public final Iterator iterator() {
        NodeIterator nodeIterator = new NodeIterator(this.head, this.tail, 0);
        this.iterators.put(nodeIterator, false);
        return nodeIterator;
    }

    @Override
    public final String toString() {
        StringBuilder holder = new StringBuilder();
        holder.append("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            holder.append(((Map.Entry) it.next()).toString());
            // A separator is added only when another entry follows, so two entries print as [a, b]
            // and an empty map prints as [].
            if (it.hasNext()) {
                holder.append(", ");
            }
        }
        holder.append("]");
        return holder.toString();
    }
}
