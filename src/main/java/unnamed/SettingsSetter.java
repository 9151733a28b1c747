package unnamed;

public final class SettingsSetter extends GeneratedMessageBuilder {
    public final void setLevel(int level) {
        // copyOnWrite runs before each change to the built instance.
        copyOnWrite();
        AppUpdateInfo.setId((AppUpdateInfo) this.instance, level);
    }

    public final void setPayload(UpdateStatus updateStatus) {
        copyOnWrite();
        AppUpdateInfo.setState((AppUpdateInfo) this.instance, updateStatus);
    }

    public SettingsSetter(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
