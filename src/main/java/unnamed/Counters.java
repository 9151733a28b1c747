/*
 * Mutable holder of three int counters, each starting at zero, and a list of entries.
 */
package unnamed;

import java.util.ArrayList;

public final class Counters {
    public int height;
    public int depth;
    public int width;
    public final ArrayList entries = new ArrayList();
}
