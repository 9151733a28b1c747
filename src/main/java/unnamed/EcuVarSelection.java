package unnamed;

/**
 * The ECU variable selection last resolved: its key ("\0none" when none), value and entry.
 * Guarded by the class lock.
 */
public abstract class EcuVarSelection {
    public static String key = "\0none";
    public static Object value;
    public static Object entry;
}
