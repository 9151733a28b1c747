/*
 * Holds a table's rows of float values, a cache map, value bounds and a selected index.
 */
package unnamed;

import java.util.HashMap;

public final class TableData {
    public float[][] values = new float[13][0];
    public final HashMap cache = new HashMap();
    public float lowerBound;
    public float upperBound;
    public int selectedIndex;
}
