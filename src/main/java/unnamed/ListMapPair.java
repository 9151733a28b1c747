/*
 * Pairs an ArrayList with a HashMap, storing both references as given.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public final class ListMapPair {
   public final ArrayList list;
   public final HashMap map;

   public ListMapPair(ArrayList list, HashMap map) {
      this.list = list;
      this.map = map;
   }
}
