package unnamed;

/**
 * Why stored events were dropped without being uploaded; recorded with their count.
 */
public enum DropReason implements Encodable {
    REASON_UNKNOWN(0),
    MESSAGE_TOO_OLD(1),
    CACHE_FULL(2),
    PAYLOAD_TOO_BIG(3),
    MAX_RETRIES_REACHED(4),
    INVALID_PAYLOAD(5),
    SERVER_ERROR(6);

    public final int number;

    DropReason(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return number;
    }
}
