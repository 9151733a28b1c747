/*
 * Message type whose j method answers numbered requests after shifting i down by one: it returns a
 * byte, schema info, a new instance, a WrappedList or the shared default.
 */
package unnamed;

public final class ProtoMessage extends k70 {
    private static final ProtoMessage DEFAULT_INSTANCE;
    // read reflectively by the message schema
    private int zzd;
    private int zze;

    static {
        // The default instance is built once when the class loads and passed to k70.f together
        // with the class.
        ProtoMessage protoMessage = new ProtoMessage();
        DEFAULT_INSTANCE = protoMessage;
        k70.f(ProtoMessage.class, protoMessage);
    }

    @Override
    public final Object j(int i) {
        Object[] obj;
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                obj = new Object[]{"", "", EnumVerifiers.defaultVerifier};
                return new RawMessageInfo(DEFAULT_INSTANCE, "", obj);
            case 3:
                return new ProtoMessage();
            case 4:
                return new WrappedList(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }

}
