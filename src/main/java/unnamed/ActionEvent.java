/*
 * Holds one billing event as a message object whose fields are set through static setters on an
 * existing instance, while new builders come from the shared default instance. Event type and
 * action each record their presence in a bit of bitField; details holds one of two payloads,
 * chosen by detailsCase.
 */
package unnamed;

/**
 * A logged billing event: its type, the action taken, and either the billing result or an
 * update of the event's state as details.
 */
public final class ActionEvent extends k70 {
    private static final ActionEvent DEFAULT_INSTANCE = new ActionEvent();

    static {
        k70.f(ActionEvent.class, DEFAULT_INSTANCE);
    }

    private int bitField;
    private int eventType;
    private int action;
    private int detailsCase;
    private Object details;

    public static MessageBuilder newBuilder() {
        return (MessageBuilder) DEFAULT_INSTANCE.k();
    }

    public static void setEventType(ActionEvent event, int eventType) {
        event.eventType = eventType;
        // Bit 1 marks the event type as set, bit 2 the action.
        event.bitField |= 1;
    }

    public static void setAction(ActionEvent event, ConfigEntry action) {
        event.action = action.getNumber();
        event.bitField |= 2;
    }

    public static void setResultInfo(ActionEvent event, SettingsPayload resultInfo) {
        // Throws NullPointerException on null before any field changes.
        resultInfo.getClass();
        event.details = resultInfo;
        // Details hold one payload at a time: case 3 is the result, case 4 the update and 0 none,
        // so setting one replaces the other.
        event.detailsCase = 3;
    }

    public static void setEventUpdate(ActionEvent event, ConfigMessage2 eventUpdate) {
        eventUpdate.getClass();
        event.details = eventUpdate;
        event.detailsCase = 4;
    }

    public static void clearDetails(ActionEvent event) {
        event.detailsCase = 0;
        event.details = null;
    }

    @Override
    public final Object j(int method) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{SettingsPayload.class, ConfigMessage2.class});
            case 3:
                return new ActionEvent();
            case 4:
                return new MessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
