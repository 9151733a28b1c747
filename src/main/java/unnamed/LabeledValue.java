package unnamed;

/**
 * Pairs an EcuConfig with a name.
 */
public final class LabeledValue {

    public final EcuConfig database;

    public final String name;

    /**
     * Both references are stored as given. Null is not rejected.
     */
    public LabeledValue(EcuConfig database, String name) {
        this.database = database;
        this.name = name;
    }

}
