/*
 * Protocol-message type whose single shared default instance is created and registered through
 * k70.f in the static block.
 */
package unnamed;

public final class StatusMessage extends k70 {
    private static final StatusMessage defaultInstance;
    private int seq_;
    private int code_;
    private String title_ = "";

    @Override
    public final Object j(int i) {
        // Dispatches on i - 1: 1 returns byte 1, 3 a RawMessageInfo over the default instance, 4 a
        // new instance, 5 a WrappedList and 6 the default; other values throw.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                throw null;
            case 2:
                return new RawMessageInfo(defaultInstance, "", new Object[]{"", "", EnumVerifiers.UNIT, ""});
            case 3:
                return new StatusMessage();
            case 4:
                return new WrappedList(defaultInstance);
            case 5:
                return defaultInstance;
        }
    }

    static {
        StatusMessage statusMessage = new StatusMessage();
        defaultInstance = statusMessage;
        k70.f(StatusMessage.class, statusMessage);
    }
}
