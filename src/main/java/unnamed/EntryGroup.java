/*
 * Named container holding an optional note, a list of untyped items and a list of labeled
 * sub-entries.
 */
package unnamed;

import java.util.ArrayList;

public final class EntryGroup {
    public String note;
    public final ArrayList items = new ArrayList();
    public final ArrayList<LabeledEntry> subItems = new ArrayList<>();
    public final String name;

    public EntryGroup(String name) { this.name = name; }
}
