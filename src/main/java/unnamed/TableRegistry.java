package unnamed;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * The tables of each ECU definition that auto-tune must leave as they are, by setting name. A
 * table model built for a listed table is locked, so a revert does not reflash it.
 */
public final class TableRegistry {
    /** Maps a profile name (null is stored as "") to its set of protected table names. */
    public static final HashMap<String, LinkedHashSet<String>> protectedByProfile = new HashMap<>();

    /** The live set for the profile, created empty on first use. */
    public static synchronized LinkedHashSet<String> protectedNames(String profile) {
        String key = profile == null ? "" : profile;
        LinkedHashSet<String> names = protectedByProfile.get(key);
        if (names == null) {
            names = new LinkedHashSet<>();
            protectedByProfile.put(key, names);
        }
        return names;
    }
}
