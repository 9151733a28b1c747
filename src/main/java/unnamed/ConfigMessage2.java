/*
 * Message type with one int field, unit_, and a presence bit. A shared default instance is built
 * and passed to k70.f when the class loads. The builder comes from that instance through k(), and
 * j picks what to return from an ordinal.
 */
package unnamed;

public final class ConfigMessage2 extends k70 {
    private static final ConfigMessage2 defaultInstance;
    private int bitField0_;
    private int unit_;

    static {
        ConfigMessage2 instance = new ConfigMessage2();
        defaultInstance = instance;
        k70.f(ConfigMessage2.class, instance);
    }

    public static ProviderDelegateSecond newBuilder() {
        return (ProviderDelegateSecond) defaultInstance.k();
    }

    public static void setUnit(ConfigMessage2 message, int i) {
        // Stores the argument minus one and sets bit 1 to mark the field present, so setUnit(m, 3)
        // stores 2.
        message.unit_ = i - 1;
        message.bitField0_ |= 1;
    }

    @Override
    public final Object j(int i) {
        // The argument is shifted down by one. j(1) returns byte 1, j(3) the RawMessageInfo, j(4)
        // a new instance, j(5) a builder and j(6) the default.
        int ordinal = i - 1;
        if (ordinal == 0) {
            return (byte) 1;
        }
        if (ordinal != 2) {
            if (ordinal == 3) {
                return new ConfigMessage2();
            }
            if (ordinal != 4) {
                if (ordinal == 5) {
                    return defaultInstance;
                }
                throw null;
            }
            return new ProviderDelegateSecond(defaultInstance);
        }
        return new RawMessageInfo(defaultInstance, "", new Object[]{"", "", EnumVerifiers.UNIT});
    }
}
