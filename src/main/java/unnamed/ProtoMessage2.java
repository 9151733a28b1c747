/*
 * Protobuf-lite message with two presence-tracked integer fields and a oneof holding either a
 * TelemetryConfig or a SettingsMessage. Static setters write straight into a message and set the
 * presence bit or the oneof case. j answers the runtime's numbered method requests, returning
 * schema info, new instances, builders or the shared default instance.
 */
package unnamed;

public final class ProtoMessage2 extends k70 {
    private int bitField;
    private int count;
    private int index;
    private Object value;
    private int valueCase = 0;
    private static final ProtoMessage2 DEFAULT_INSTANCE = new ProtoMessage2();

    static {
        k70.f(ProtoMessage2.class, DEFAULT_INSTANCE);
    }

	public static void setIndex(ProtoMessage2 message, int index_val) {
		// Stores one less than the argument and marks the field present with bit 0.
		message.index = index_val - 1;
		message.bitField |= 0b1;
	}

	public static void setCount(ProtoMessage2 message, ConfigEntry count_val) {
        message.count = count_val.getNumber();
        message.bitField |= 0b10;
	}

    public static void setTelemetryConfig(ProtoMessage2 message, TelemetryConfig value) {
        message.value = value;
        // Setting either oneof member replaces the other; case 3 means telemetry and case 4 means
        // settings.
        message.valueCase = 3;
    }

    public static void setSettings(ProtoMessage2 message, SettingsMessage value) {
        message.value = value;
        message.valueCase = 4;
    }

    public static ProtoBuilderImpl newBuilder() {
        return (ProtoBuilderImpl) DEFAULT_INSTANCE.k();
    }

	@Override
    public final Object j(int method) {
        // Requests are 1-based: 1 gives initialization status 1, 3 gives the schema info, 4 a new
        // message, 5 a builder and 6 the default instance.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
                throw null;
            case 2:
                Object[] objArr = {"", "", "", "", EnumVerifiers.defaultVerifier, ProtoMessage.class, TelemetryConfig.class, SettingsMessage.class, "", EnumVerifiers.defaultVerifier};
                return new RawMessageInfo(DEFAULT_INSTANCE, "", objArr);
            case 3:
                return new ProtoMessage2();
            case 4:
                return new ProtoBuilderImpl(DEFAULT_INSTANCE);
            default:
                if (method - 6 != 0) {
                    throw null;
                }
                return DEFAULT_INSTANCE;
        }
    }

    public final SettingsMessage getSettings() {
        if (this.valueCase == 4) {
            return (SettingsMessage) this.value;
        }
        // When the oneof is unset or holds telemetry, the settings default instance is returned
        // instead of the stored value.
        return SettingsMessage.getDefaultInstance();
    }
}
