/*
 * Builds two lookup maps over PacketField values once, in the constructor, and afterwards only
 * reads them. find answers lookups by name, and byGroup gives every field that shares a group
 * value.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Indexes PacketField entries by name and by their unusedInt group. Null lists become empty
 * lists, while tags and ids are stored as given, possibly null.
 */
public final class RecordIndex {

    public final HashMap byKey = new HashMap();
    public final HashMap byGroup = new HashMap();
    public final List firstList;
    public final Set ids;
    public final boolean flagOne;
    public final boolean flagTwo;
    public final List secondList;
    public final Set tags;

    public RecordIndex(List fields, List groups, List items, HashSet tags, HashSet ids, boolean flagOne, boolean flagTwo) {
        // The fields list is walked here but not kept; only groups and items are stored.
        List fields2 = fields == null ? Collections.EMPTY_LIST : fields;
        this.firstList = groups == null ? Collections.EMPTY_LIST : groups;
        this.secondList = items == null ? Collections.EMPTY_LIST : items;
        this.tags = tags;
        this.ids = ids;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        // With duplicate names, byKey keeps the last field. Every field, duplicates included, is
        // still appended to its group list in input order.
        for (PacketField field : (List<PacketField>) fields2) {
            this.byKey.put(field.name, field);
            // The int group is autoboxed, so the map keys are Integers. A group's list is created
            // when its first field arrives.
            List list = (List) this.byGroup.get(field.unusedInt);
            if (list == null) {
                Integer groupKey = field.unusedInt;
                list = new ArrayList();
                this.byGroup.put(groupKey, list);
            }
            list.add(field);
        }
    }

    /**
     * A null name returns null without touching the map; an unknown name also yields null.
     */
    public final PacketField find(String str) {
        return str == null ? null : (PacketField) this.byKey.get(str);
    }
}
