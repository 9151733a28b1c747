package unnamed;

import java.util.ArrayList;

/**
 * Value, unit and label state attached to a {@link SpecGroup}.
 */
public final class ValueTracker {
    public final SpecGroup owner;

    /**
     * The numeric fields start as NaN, so any comparison with them is false until they are set.
     */
    public double lastValue = Double.NaN;
    public String lastUnit = "";
    public final ArrayList entries = new ArrayList();

    public ValueTracker(SpecGroup owner) { this.owner = owner; }

    public double maxValue = Double.NaN;
    public String label = "";
    public String note = "";
}
