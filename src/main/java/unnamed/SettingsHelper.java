/*
 * Four optional fields; each setter records presence in one bit of bitField: 1 message, 2 payload,
 * 4 config, 8 version.
 */
package unnamed;

/**
 * A logged settings event: the settings message with its enabled flag, the payload of the
 * settings that were read, the telemetry config in force and the settings version.
 */
public final class SettingsHelper extends k70 {
    private static final SettingsHelper DEFAULT_INSTANCE = new SettingsHelper();

    static {
        // Registers the shared default instance with k70 when the class loads.
        k70.f(SettingsHelper.class, DEFAULT_INSTANCE);
    }

    private int bitField;
    private SettingsMessage settingsMessage;
    private SettingsPayload payload;
    private TelemetryConfig config;
    private int version;

    public final SettingsMessage getSettingsMessage() {
        // An unset message reads as SettingsMessage's default, never null.
        return settingsMessage == null ? SettingsMessage.getDefaultInstance() : settingsMessage;
    }

    public static void setSettingsMessage(SettingsHelper message, SettingsMessage value) {
        // Throws NullPointerException on null first, so neither field nor bit changes.
        value.getClass();
        message.settingsMessage = value;
        message.bitField |= 1;
    }

    public static void applyPayload(SettingsHelper message, SettingsPayload value) {
        value.getClass();
        message.payload = value;
        message.bitField |= 2;
    }

    public static void applyConfig(SettingsHelper message, TelemetryConfig value) {
        value.getClass();
        message.config = value;
        message.bitField |= 4;
    }

    public static void applyVersion(SettingsHelper message, int value) {
        message.version = value;
        message.bitField |= 8;
    }

    @Override
    public final Object j(int method) {
        // Dispatches on method - 1: method 1 gives byte 1, 3 the field layout with the three
        // message classes, 4 a new empty instance, 5 a builder on the default, 6 the default.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{SettingsMessage.class, SettingsPayload.class, TelemetryConfig.class});
            case 3:
                return new SettingsHelper();
            case 4:
                return new SettingsBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                // Throws NullPointerException for any other method, 2 included.
                throw null;
        }
    }
}
