/*
 * Holds one int field and one string field, plus a single shared default instance.
 */
package unnamed;

/**
 * Lite protocol message holding an int field and a string field.
 */
public final class SettingsMessage2 extends k70 {

    private static final SettingsMessage2 DEFAULT_INSTANCE
            = new SettingsMessage2();
    private int bitField0;
    private String name = "";

    static {
        f(
                SettingsMessage2.class,
                DEFAULT_INSTANCE
        );
    }

    @Override
    public final Object j(int method) {
        // Requests are numbered from 1, so method 1 returns the byte 1, 3 the RawMessageInfo, 4 a
        // new instance, 5 a ProviderDelegateImpl over the default, and 6 the shared
        // DEFAULT_INSTANCE.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {"", ""};
                return new RawMessageInfo(
                        DEFAULT_INSTANCE, "", objects
                );
            case 3:
                return new SettingsMessage2();
            case 4:
                return new ProviderDelegateImpl(
                        DEFAULT_INSTANCE
                );
            case 5:
                return DEFAULT_INSTANCE;
            default:
                // Method 2 and any number outside 1 to 6 throw NullPointerException.
                throw null;
        }
    }
}
