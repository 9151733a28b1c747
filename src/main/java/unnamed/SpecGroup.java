/*
 * Groups item specs and child entries at a row and column position, with a set of labels; the
 * enabled, visible, title and subtitle fields stay mutable.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

public final class SpecGroup {
    public boolean enabled;
    public boolean visible;
    public String title;
    public String subtitle;
    public final ArrayList items;
    public final ArrayList children;
    public final int rowIndex;
    public final int columnIndex;
    public final String[] labels;

    /**
     * The labels varargs array is stored as given, so a caller passing an explicit array shares it
     * with this group.
     */
    public SpecGroup(int rowIndex, int columnIndex, String... labels) {
        this.items = new ArrayList();
        this.children = new ArrayList();
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
        this.labels = labels;
    }

    /**
     * Appends in argument order; passing no items leaves the list unchanged.
     */
    public final void addItems(ItemSpec... items) {
        this.items.addAll(Arrays.asList(items));
    }
}
