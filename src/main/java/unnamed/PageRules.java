package unnamed;

/** What the app may do with an ECU's pages, from the ECU's own description. */
public final class PageRules {
    /**
     * A page the ECU keeps for itself: its description gives no command to write values to it,
     * so the app only reads it. Pages are numbered from 1.
     */
    public static boolean isEcuOwned(EcuConfig config, int page) {
        String[] writes = config.pageValueWriteCommands;
        return writes != null && writes.length > 0 && (page - 1 >= writes.length || writes[page - 1] == null || writes[page - 1].isEmpty());
    }
}
