/*
 * Message type with two int fields; its static initializer passes the class and its shared default
 * instance to k70.f.
 */
package unnamed;

public final class DefaultSettingsMessage extends k70 {
        private static final DefaultSettingsMessage DEFAULT_INSTANCE = new DefaultSettingsMessage();
        private int dataFlags_;
        private int formatVersion_;

        static {
            k70.f(DefaultSettingsMessage.class, DEFAULT_INSTANCE);
        }

        public static DefaultSettingsMessage getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public final Object j(int i) {
            // The selector minus one picks the result: 1 returns byte 1, 3 a RawMessageInfo built
            // on the default instance, 4 a new instance, 5 a WrappedList over the default, and 6
            // the default itself. Any other value, including 2, throws NullPointerException.
            switch (i - 1) {
                case 0:
                    return (byte) 1;
                case 2:
                    return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", EnumVerifiers.defaultVerifier});
                case 3:
                    return new DefaultSettingsMessage();
                case 4:
                    return new WrappedList(DEFAULT_INSTANCE);
                case 5:
                    return DEFAULT_INSTANCE;
                default:
                    throw null;
            }
        }
    }
