/*
 * Mutable display settings for an item reachable by its aliases. `multiplier` starts at 1.0 and
 * `decimals` at -1 until set.
 */
package unnamed;

import java.util.ArrayList;

public final class ItemSpec {
    public final String[] aliases;
    public final int kind;
    public double multiplier = 1.0;
    public final CalcStep registry;
    public int decimals = -1;
    public boolean hidden;
    public String title;
    public final ArrayList choices = new ArrayList();
    public String suffix;
    public String subtitle;

    public ItemSpec(CalcStep registry, int kind, String... aliases) {
        this.registry = registry;
        this.kind = kind;
        this.aliases = aliases;
    }
}
