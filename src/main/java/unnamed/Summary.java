package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Summary {
    public final SummarySettings settings;

    public static final int NONE;
    public final List items;
    public final SummaryOwner owner;
    public final String label;

    static {
        NONE = 0;
        // result is not kept
        Collections.unmodifiableList(new ArrayList<>());
    }

    public Summary(SummarySettings settings, List items, SummaryOwner owner, String label) {
        this.settings = settings;
        this.items = items;
        this.owner = owner;
        this.label = label;
    }
}
