/*
 * Pairs a naturally ordered TreeSet of entries with enabled and pending flags.
 */
package unnamed;

import java.util.TreeSet;

public final class EntryIndex {

    public final TreeSet entries = new TreeSet();
    public boolean enabled;
    public boolean pending;

}
