package unnamed;

import java.util.ArrayList;

// An ArrayList that also carries two side lists.
public final class PairedList extends ArrayList {
    /**
     * Both side lists start empty and are kept apart from the list's own elements.
     */
    public final ArrayList primary = new ArrayList();
    public final ArrayList secondary = new ArrayList();
}
