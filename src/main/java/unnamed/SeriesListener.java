/*
 * Callback receiving a float value with two lists.
 */
package unnamed;

import java.util.ArrayList;

public abstract interface SeriesListener {
    public abstract void onData(float value, ArrayList primary, ArrayList secondary);
}
