/*
 * Pairs a name with a list of items stored as given; the static block creates an unmodifiable
 * empty list without keeping it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NamedList {
    public static final int KIND = 0;
    public final List items;
    public final String name;

    static {
        Collections.unmodifiableList(new ArrayList());
    }

    public NamedList(String name, List items) {
        this.name = name;
        this.items = items;
    }
}
