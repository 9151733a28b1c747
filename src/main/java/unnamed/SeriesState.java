/*
 * Holds a primary axis, linked axes in series, annotations, layers, a visibility flag, an error
 * with its subject and a min/max range. The two set builders collect distinct entries in insertion
 * order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class SeriesState {
    public PacketField primaryAxis;
    public AxisEditError error;
    public final ArrayList series = new ArrayList();
    public final ArrayList annotations = new ArrayList();
    public final ArrayList layers = new ArrayList();
    public boolean visible;
    public String errorSubject;
    /**
     * Both bounds start as NaN, which compares false with any number, until set.
     */
    public double minValue = Double.NaN;
    public double maxValue = Double.NaN;

    /**
     * Names the primary axis first, then the source of each layer that is free and has no parent;
     * the set drops repeated names.
     */
    public final LinkedHashSet getAxes() {
        LinkedHashSet set = new LinkedHashSet();
        if (this.primaryAxis != null)
            set.add(this.primaryAxis.name);
        Iterator it = this.layers.iterator();
        while (it.hasNext()) {
            CellGrid cell = (CellGrid) it.next();
            if (cell.isFree() && cell.parent == null)
                set.add(cell.source.name);
        }
        return set;
    }

    /** The pages that the plan writes: the primary axis's, the linked axes' and each layer's that writes on its own. */
    public final LinkedHashSet touchedPages() {
        LinkedHashSet pages = new LinkedHashSet();
        if (this.primaryAxis != null)
            pages.add(this.primaryAxis.unusedInt);
        for (Object axis : this.series)
            pages.add(((PacketField) axis).unusedInt);
        for (Object layer : this.layers) {
            CellGrid cell = (CellGrid) layer;
            if (cell.isFree() && cell.parent == null)
                pages.add(cell.source.unusedInt);
        }
        return pages;
    }
}
