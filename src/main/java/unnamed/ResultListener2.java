/*
 * Callback that receives a batch of responses as a raw ArrayList.
 */
package unnamed;

import java.util.ArrayList;

public interface ResultListener2 {
    void deliver(ArrayList responses);
}
