/*
 * Immutable set view over a map's entries, backed by a shared array and a count. Iteration,
 * copying and the list view go through elementIterator() or EntryList. Membership asks the owning
 * map instead of scanning the array.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

public final class ImmutableEntrySet extends ImmutableSetBase {
   public final transient Object[] entries;
   public final transient int count;
   public final transient ImmutableMapBase map;

   public ImmutableEntrySet(ImmutableMapBase map, Object[] entries, int count) {
      this.map = map;
      this.entries = entries;
      this.count = count;
   }

   @Override
   public final int copyInto(Object[] destination) {
      return this.elementIterator().copyInto(destination);
   }

   @Override
   public final boolean contains(Object object) {
      // An entry matches only if its value is non-null and equals the map's value for its key, so
      // an entry with a null value is never contained.
      if (object instanceof Map.Entry) {
         Map.Entry entry = (Map.Entry)object;
         Object key = entry.getKey();
         Object value = entry.getValue();
         if (value != null && value.equals(this.map.get(key))) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final ImmutableList createAsList() {
      return new EntryList(this);
   }

   @Override
   public final Iterator iterator() {
      return this.elementIterator().listIterator(0);
   }

   @Override
   public final int size() {
      return this.count;
   }
}
