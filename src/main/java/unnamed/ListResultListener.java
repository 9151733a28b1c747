/*
 * Callback that receives an int code together with a list of results.
 */
package unnamed;

import java.util.List;

public interface ListResultListener {
    void onResult(int code, List list);
}
