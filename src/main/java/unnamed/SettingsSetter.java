/*
 * Builder that sets a SettingsPayload's id and state, calling copyOnWrite before each write so the
 * built message is not modified.
 */
package unnamed;

public final class SettingsSetter extends GeneratedMessageBuilder {
    public final void setLevel(int level) {
        copyOnWrite();
        SettingsPayload.setId((SettingsPayload) this.instance, level);
    }

    public final void setPayload(UpdateStatus updateStatus) {
        copyOnWrite();
        SettingsPayload.setState((SettingsPayload) this.instance, updateStatus);
    }

    public SettingsSetter(k70 defaultInstance) {
        super(defaultInstance);
    }
}
