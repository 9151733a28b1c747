/*
 * Holds empty, raw-typed lookup maps and lists for channel entries as public final fields. It has
 * no methods, so any code that fills or reads these collections does so directly through the
 * fields.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class ChannelIndex {
    public final HashMap byKey = new HashMap();
    public final ArrayList entries = new ArrayList();
    public final LinkedHashMap namedEntries = new LinkedHashMap();
    public final LinkedHashMap orderedNamed = new LinkedHashMap();
    public final HashMap byAlias = new HashMap();
    public final ArrayList pending = new ArrayList();
    public final ArrayList pendingList = new ArrayList();
    public final ArrayList extraEntries = new ArrayList();
    public final HashMap byCode = new HashMap(); public final HashMap byUnit = new HashMap();
    public final LinkedHashMap ordered = new LinkedHashMap();
}
