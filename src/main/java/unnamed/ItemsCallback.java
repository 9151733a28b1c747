/*
 * Callback interface that hands over an int value and a raw, untyped list.
 */
package unnamed;

import java.util.List;

public interface ItemsCallback {
  void onItems(int ms, List lines);
}
