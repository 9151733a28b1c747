package unnamed;

/** A live value that the auto-tune screen shows: the key it is kept under and the setting it is read from. */
public final class FieldSlot {
    public final String key;
    public final TableSetting field;

    public FieldSlot(String key, TableSetting field) {
        this.key = key;
        this.field = field;
    }
}
