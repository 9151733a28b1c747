/*
 * Message type that holds one value chosen from several kinds, tracked by valueCase, plus a
 * DeviceInfo flagged in bitField. Static setters write into a given instance. A single default
 * instance is passed to k70.f at class load. j(int) returns per-request objects: a new instance, a
 * builder, the default instance or the field description.
 */
package unnamed;

public final class EncodedMessage extends k70 {
    /**
     * Number of the kind stored in value; it stays 0 until a setKind method runs.
     */
    private int valueCase = 0;
    private Object value;
    private int bitField;
    private DeviceInfo info;
    private k70 extra;

    public EncodedMessage() {
    }

    private static final EncodedMessage DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new EncodedMessage();
        k70.f(EncodedMessage.class, DEFAULT_INSTANCE);
    }

    public static void setKindTwo(EncodedMessage instance, SettingsHelper value) {
        // Each setKind method overwrites value and valueCase together, so only the last kind set
        // remains.
        instance.value = value;
        instance.valueCase = 2;
    }

    public static void setKindThree(EncodedMessage instance, ProtoMessage2 value) {
        instance.value = value;
        instance.valueCase = 3;
    }

    public static void setKindFour(EncodedMessage instance, DefaultSettingsMessage value) {
        instance.value = value;
        instance.valueCase = 4;
    }

    public static void setKindFive(EncodedMessage instance, ActionEvent value) {
        instance.value = value;
        instance.valueCase = 5;
    }

    public static void setKindSeven(EncodedMessage instance, DefaultMessageType value) {
        // This setter and setInfo are the only ones here that reject null, with
        // NullPointerException.
        if (value == null) {
            throw new NullPointerException();
        } else {
            instance.value = value;
            instance.valueCase = 7;
        }
    }

    public static void setKindEight(EncodedMessage instance, ProtoEntry value) {
        instance.value = value;
        instance.valueCase = 8;
    }

    public static EncodedMessageBuilder newBuilder() {
        return (EncodedMessageBuilder)DEFAULT_INSTANCE.k();
    }

    public static void setInfo(EncodedMessage instance, DeviceInfo info) {
        if (info == null) {
            throw new NullPointerException();
        } else {
            instance.info = info;
            // Bit 1 of bitField records that info has been set.
            instance.bitField |= 1;
        }
    }

    @Override
    public final Object j(int method) {
        // Requests are numbered from 1: 1 gives the byte 1, 3 the field description, 4 a new empty
        // message, 5 a builder on the default instance and 6 the default instance. A request of 2
        // or any other number reaches throw null, which throws NullPointerException.
        switch (method + -1) {
            case 0: {
                return Byte.valueOf((byte)1);
            }
            case 2: {
                // The class list follows the same order as the setKind methods, that is kinds 2,
                // 3, 4, 5, 7 and 8.
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{""
                        ,
                        ""
                        ,
                        ""
                        ,
                        "",
                        SettingsHelper.class
                        ,
                        ProtoMessage2.class
                        ,
                        DefaultSettingsMessage.class
                        ,
                        ActionEvent.class
                        ,
                        "",
                        DefaultMessageType.class
                        ,
                        ProtoEntry.class});
            }
            case 3: {
                return new EncodedMessage();
            }
            case 4: {
                return new EncodedMessageBuilder(DEFAULT_INSTANCE);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            default: {
                throw null;
            }
        }
    }
}
