/*
 * Callback receiving a label list string, a mandatory flag and an output list.
 */
package unnamed;

import java.util.ArrayList;

public interface DataCallback
{
    void onReceived(final String labelList,
                    final boolean isMandatory,
                    final ArrayList outputList);
}
