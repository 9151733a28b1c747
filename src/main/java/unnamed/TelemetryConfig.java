/*
 * Telemetry settings message whose static setters write a field and set its presence bit in one
 * step, with a single default instance created and registered when the class loads. j answers
 * numbered requests by switching on method - 1.
 */
package unnamed;

// Protobuf-lite message; bitField0 records which optional fields are set.
public final class TelemetryConfig extends k70 {
    private static final TelemetryConfig DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new TelemetryConfig();
        // Registration follows construction in the same static block, so the default is in place
        // before newBuilder can use it.
        k70.f(TelemetryConfig.class, DEFAULT_INSTANCE);
    }
    private int bitField0;
    private int reserved;
    private boolean enabled;
    private int sampleCount;
    private long timestamp;
    private int limit;
    private boolean flagEnabled;

    public static SettingsActions newBuilder() {
        return (SettingsActions) DEFAULT_INSTANCE.k();
    }

    public static void setEnabled(TelemetryConfig msg, boolean enabled) {
        // Each setter ORs its own bit, so setting a field twice keeps one bit, and storing false
        // or 0 still marks it present.
        msg.bitField0 |= 0x8;
        msg.enabled = enabled;
    }

    public static void setSampleCount(TelemetryConfig msg, int sampleCount) {
        msg.bitField0 |= 0x10;
        msg.sampleCount = sampleCount;
    }

    public static void setTimestamp(TelemetryConfig msg, long timestamp) {
        msg.bitField0 |= 0x4;
        msg.timestamp = timestamp;
    }

    public static void setLimit(TelemetryConfig msg, int limit) {
        msg.bitField0 |= 0x20;
        msg.limit = limit;
    }

    /**
     * Takes no value: it can only turn the flag on, together with bit 0x2.
     */
    public static void setFlagEnabled(TelemetryConfig msg) {
        msg.bitField0 |= 0x2;
        msg.flagEnabled = true;
    }

    @Override
    public final Object j(int method) {
        // Requests start at 1, so method 1 becomes case 0; method 2 and anything outside 1..6
        // reach throw null, which raises a NullPointerException.
        int index = method - 1;
        switch (index) {
            case 0: return (byte) 1;
            case 1: throw null;
            case 2: {
                Object[] pending = { "", "", "", "", "", "", "" };
                return new RawMessageInfo(DEFAULT_INSTANCE, "", pending);
            }
            case 3: return new TelemetryConfig();
            case 4: return new SettingsActions(DEFAULT_INSTANCE);
            case 5: return DEFAULT_INSTANCE;
            default: throw null;
        }
    }
}
