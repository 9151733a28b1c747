package unnamed;

// A generated message type that registers its default instance on load.
public final class DefaultMessageType extends k70 {
    private static final DefaultMessageType DEFAULT_INSTANCE = new DefaultMessageType();

    static {
        k70.f(DefaultMessageType.class, DEFAULT_INSTANCE);
    }

    public static DefaultMessageType getDefaultInstance() {
        DefaultMessageType returnVal = DEFAULT_INSTANCE;
        return returnVal;
    }

    @Override
    public final Object j(int methodToInvoke) {
        switch (methodToInvoke - 1) {
            case 0:
                byte b = 1;
                return b;
            case 2:
                DefaultMessageType defaultMessage = DEFAULT_INSTANCE;
                return new RawMessageInfo(defaultMessage, "\u0004\u0000", null);
            case 3:
                return new DefaultMessageType();
            case 4:
                return new ProviderDelegateImpl(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }
}
