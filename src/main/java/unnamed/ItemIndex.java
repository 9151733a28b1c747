/*
 * Builds lookup tables over a list of DataChannel items after removing duplicate names. itemsById
 * maps each name to its channel, and nameIndex maps a lower-cased shortName to a channel name.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public final class ItemIndex {
    public final ArrayList items;
    public final Map itemsById;
    public final HashMap nameIndex = new HashMap();

    public ItemIndex(ArrayList items) {
        HashSet seen = new HashSet();
        ArrayList deduped = new ArrayList(items.size());
        // iterate backwards so the last occurrence of each name wins
        for (int i = items.size() - 1; i >= 0; i--) {
            if (seen.add(((DataChannel) items.get(i)).name)) {
                deduped.add(items.get(i));
            }
        }
        // Reversing restores the original order, so [a1, b, a2] scans to [a2, b] and becomes [b,
        // a2].
        Collections.reverse(deduped);
        // The caller's list is changed in place only when duplicates were found, and items keeps
        // that same list object.
        if (deduped.size() < items.size()) {
            items.clear();
            items.addAll(deduped);
        }
        this.items = items;

        // Build unmodifiable ID map
        HashMap idMap = new HashMap();
        for (Object item : items) {
            DataChannel e = (DataChannel) item;
            idMap.put(e.name, e);
        }
        itemsById = Collections.unmodifiableMap(idMap);

        // Build name->id index
        for (Object item : items) {
            DataChannel e = (DataChannel) item;
            // Channels without a shortName are skipped; when several share a shortName (compared
            // lower-cased under Locale.US), the earliest in the list keeps it.
            if (e.shortName != null) {
                String lower = e.shortName.toLowerCase(Locale.US);
                if (!nameIndex.containsKey(lower)) {
                    nameIndex.put(lower, e.name);
                }
            }
        }
    }
}
