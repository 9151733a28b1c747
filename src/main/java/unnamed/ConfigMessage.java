/*
 * Defines a message with a bit field, a count and two SettingsMessage2 values, plus one default
 * instance built in the static block and handed to the base class's static f. The overridden j
 * maps an action index to the object requested.
 */
package unnamed;

public final class ConfigMessage extends k70 {
    private static final ConfigMessage DEFAULT_INSTANCE;
    private int bitField;
    private int count;
    private SettingsMessage2 firstValue;
    private SettingsMessage2 secondValue;

    static {
        ConfigMessage configMessage = new ConfigMessage();
        DEFAULT_INSTANCE = configMessage;
        k70.f(ConfigMessage.class, configMessage);
    }

    @Override // unnamed.k70
    public final Object j(int actionIndex) {
        // The index is shifted down by one. So 1 gives the byte 1, 3 a RawMessageInfo over the
        // default instance, 4 a new empty instance, 5 a ProviderDelegateImpl and 6 the default
        // instance. An index of 2, or any other, throws NullPointerException.
        switch (actionIndex - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", "", "", EnumVerifiers.defaultVerifier};
                ConfigMessage AndroidDefaultPropertiesOverride = DEFAULT_INSTANCE;
                return new RawMessageInfo(AndroidDefaultPropertiesOverride, "", objArr);
            case 3:
                return new ConfigMessage();
            case 4:
                return new ProviderDelegateImpl(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }
}
