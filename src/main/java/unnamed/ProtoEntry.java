/*
 * Message holding a SettingsPayload header and a long timestamp, whose static setters record
 * presence in bitField (bit 1 for header, bit 2 for timestamp). One DEFAULT_INSTANCE is passed to
 * k70.f when the class loads, and newBuilder starts from it.
 */
package unnamed;

public final class ProtoEntry extends k70 {
    private static final ProtoEntry DEFAULT_INSTANCE = new ProtoEntry();

    static {
        k70.f(ProtoEntry.class, DEFAULT_INSTANCE);
    }

    private SettingsPayload header;
    private int bitField;
    private long timestamp;

    public ProtoEntry() {
    }

    public static void setHeader(ProtoEntry entry, SettingsPayload header) {
        entry.header = header;
        entry.bitField |= 1;
    }

    public static void setTimestamp(ProtoEntry entry, long timestamp) {
        entry.bitField |= 2;
        entry.timestamp = timestamp;
    }

    public static WrappedList newBuilder() {
        return (WrappedList) DEFAULT_INSTANCE.k();
    }

    @Override
    public final Object j(int method) {
        // Codes 1, 3, 4, 5 and 6 return, in order, the byte 1, a RawMessageInfo, a new instance, a
        // WrappedList on the default instance, and the default instance itself; code 2 and any
        // other code throw.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                throw null;
            case 2:
                Object[] objects = new Object[]{"", "", ""};
                return new RawMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new ProtoEntry();
            case 4:
                return new WrappedList(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }
}
