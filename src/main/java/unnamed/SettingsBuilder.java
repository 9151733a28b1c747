package unnamed;

public final class SettingsBuilder extends j70 {
        public SettingsBuilder(k70 message) {
            super(message);
        }

        public final void setSettings(SettingsSetter settingsSetter) {
            b();
            SettingsHelper.applyPayload((SettingsHelper) b, (SettingsPayload) settingsSetter.a());
        }

        public final void setConfig(SettingsActions settingsActions) {
            b();
            SettingsHelper.applyConfig((SettingsHelper) b, (TelemetryConfig) settingsActions.a());
        }

        public final void setVersion(int i) {
            b();
            SettingsHelper.applyVersion((SettingsHelper) b, i);
        }
    }
