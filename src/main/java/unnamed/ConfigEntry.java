package unnamed;

/**
 * The action that a logged billing event records, written as its protocol number.
 */
public enum ConfigEntry implements Encodable {
    IN_APP_BILLING_RESULT_UPDATE_ACTION(1);

    public final int number;

    ConfigEntry(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return number;
    }
}
