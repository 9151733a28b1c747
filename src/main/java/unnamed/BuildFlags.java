package unnamed;

/** Switches fixed when the app is built. A release build unlocks no advanced table editing. */
public final class BuildFlags {
    public static final boolean ADVANCED = false;

    public static boolean isAdvanced() {
        return ADVANCED;
    }
}
