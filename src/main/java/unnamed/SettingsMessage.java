/*
 * Message type whose single default instance is created and registered when the class loads.
 * j(int) answers requests by code: 1 gives byte 1, 3 the schema info, 4 a new empty instance, 5 a
 * PrimedRequest over the default instance, and 6 the default instance.
 */
package unnamed;

public final class SettingsMessage extends k70 {
    private static final SettingsMessage defaultInstance;
    // Field names are referenced by the message schema, so they must keep these names.
    private int zzd;
    private TailableList zze = ProtoEmptyList.EMPTY;
    private String zzf = "";
    private boolean zzg;

    public static SettingsMessage getDefaultInstance() {
        return defaultInstance;
    }

    public static void setEnabled(SettingsMessage message, boolean zzg) {
        // Bit value 2 in zzd marks zzg as set, alongside the stored value.
        message.zzd |= 2;
        message.zzg = zzg;
    }

    static {
        SettingsMessage defaultInstance2 = new SettingsMessage();
        defaultInstance = defaultInstance2;
        // Registration runs once at class load, with the same instance that getDefaultInstance
        // returns.
        k70.f(SettingsMessage.class, defaultInstance2);
    }

    @Override
    public final Object j(int i) {
        if (i != 1) {
            if (i == 3) {
                return new RawMessageInfo(defaultInstance, "", new Object[] { "", "", SettingsEntry.class, "", "" });
            }
            if (i == 4) {
                return new SettingsMessage();
            }
            if (i == 5) {
                return new PrimedRequest(defaultInstance);
            }
            if (i == 6) {
                return defaultInstance;
            }
            throw null;
        }
        return (byte) 1;
    }
}
