package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class SeriesState {
    public PacketField primaryAxis;
    public AxisEditError parent;
    public final ArrayList series = new ArrayList();
    public final ArrayList annotations = new ArrayList();
    public final ArrayList layers = new ArrayList();
    public boolean visible;
    public String label;
    /**
     * NaN until a value is assigned.
     */
    public double minValue = Double.NaN;
    public double maxValue = Double.NaN;

    /**
     * The primary axis comes first, then the keys of active layers without an override. Duplicates
     * are kept once, in first-seen order.
     */
    public final LinkedHashSet getAxes() {
        LinkedHashSet set = new LinkedHashSet();
        if (this.primaryAxis != null)
            set.add(this.primaryAxis.name);
        Iterator it = this.layers.iterator();
        while (it.hasNext()) {
            CellGrid cell = (CellGrid) it.next();
            if (cell.isActive() && cell.override == null)
                set.add(cell.setting.key);
        }
        return set;
    }
}
