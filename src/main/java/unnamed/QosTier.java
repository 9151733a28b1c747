package unnamed;

/**
 * How eagerly a log request may use the network.
 */
public enum QosTier implements Encodable {
    DEFAULT(0),
    UNMETERED_ONLY(1),
    UNMETERED_OR_DAILY(2),
    FAST_IF_RADIO_AWAKE(3),
    NEVER(4);

    public final int number;

    QosTier(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return number;
    }
}
