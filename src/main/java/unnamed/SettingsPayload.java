/*
 * Holds six settings fields plus a bit field that records which of them were set. Each static
 * setter stores its value and sets its own bit. The shared DEFAULT_INSTANCE is created and passed
 * to f when the class loads.
 */
package unnamed;

public final class SettingsPayload extends k70 {
    private static final SettingsPayload DEFAULT_INSTANCE;
    /**
     * The set bits are: id 1, autoSplitFieldDelimiter_ 2, mode_ 4, pyOutputChannelsFileDest_ 8,
     * minIniVersion_ 16 and maxIniVersion_ 32.
     */
    private int bitField;
    private int id_;
    private int mode_;
    private int minIniVersion_;
    private int maxIniVersion_;
    private String autoSplitFieldDelimiter_;
    private String pyOutputChannelsFileDest_;

    public SettingsPayload() {
        // The string fields start empty rather than null.
        autoSplitFieldDelimiter_ = "";
        pyOutputChannelsFileDest_ = "";
    }


    @Override
    public Object j(int method) {
        // Answers by number: 1 gives byte 1, 3 gives a RawMessageInfo over DEFAULT_INSTANCE with
        // the verifier, 4 gives a new instance, 5 gives a SettingsSetter and 6 gives the default
        // instance.
        switch (method) {
            case 1:
                return (byte) 1;
            case 3:
                Object[] objects = new Object[]{"", "", "", "", EnumVerifiers.defaultVerifier, "", "", ""};
                return new RawMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 4:
                return new SettingsPayload();
            case 5:
                return new SettingsSetter(DEFAULT_INSTANCE);
            case 6:
                return DEFAULT_INSTANCE;
            default:
                // Any other number throws a NullPointerException.
                throw null;
        }
    }


    public static void setId(SettingsPayload message, int value) {
        message.bitField = message.bitField | 1;
        message.id_ = value;
    }


    public static SettingsSetter newBuilder() {
        return (SettingsSetter) DEFAULT_INSTANCE.k();
    }


    /**
     * Despite its name, this stores pyOutputChannelsFileDest_ and sets bit 8.
     */
    public static void setVersion(SettingsPayload message, String value) {
        message.bitField = message.bitField | 8;
        message.pyOutputChannelsFileDest_ = value;
    }


    public static void setPackageName(SettingsPayload message, String value) {
        // A null value throws here, before the bit or the field changes.
        value.getClass();
        message.bitField = message.bitField | 2;
        message.autoSplitFieldDelimiter_ = value;
    }


    public static void setMaxVersion(SettingsPayload message, int value) {
        message.bitField = message.bitField | 32;
        message.maxIniVersion_ = value;
    }


    public static void setMinVersion(SettingsPayload message, int value) {
        message.bitField = message.bitField | 16;
        message.minIniVersion_ = value;
    }


    public static void setState(SettingsPayload message, UpdateStatus value) {
        // The enum's number is stored as mode_, with presence bit 4.
        message.mode_ = value.getNumber();
        message.bitField = message.bitField | 4;
    }


    static {
        DEFAULT_INSTANCE = new SettingsPayload();
        f(SettingsPayload.class, DEFAULT_INSTANCE);
    }
}
