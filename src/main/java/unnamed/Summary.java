/*
 * Immutable holder of a TimeRange, an item list, a StorageMetrics owner and a label. The
 * constructor keeps the list reference it is passed.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Summary {
    public final TimeRange settings;

    public static final int NONE;
    public final List items;
    public final StorageMetrics owner;
    public final String label;

    static {
        NONE = 0;
        // result is not kept
        Collections.unmodifiableList(new ArrayList<>());
    }

    public Summary(TimeRange settings, List items, StorageMetrics owner, String label) {
        this.settings = settings;
        this.items = items;
        this.owner = owner;
        this.label = label;
    }
}
