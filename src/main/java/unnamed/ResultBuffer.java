/*
 * Mutable holder of an item list, a position, an active flag and a history list.
 */
package unnamed;

import java.util.ArrayList;

public final class ResultBuffer {
    public final ArrayList items = new ArrayList();
    public int index;
    public boolean active;
    public final ArrayList history = new ArrayList();
}
