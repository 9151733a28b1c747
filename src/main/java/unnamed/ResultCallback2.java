/*
 * Callback that receives a list and a map together in one call.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public interface ResultCallback2 {
    void onResult(ArrayList list, HashMap map);
}
