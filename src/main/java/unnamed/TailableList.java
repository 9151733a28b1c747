/*
 * A List with random access that can return a tail starting at a position.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public interface TailableList extends List, RandomAccess {
      TailableList tail(  int pos);
}
