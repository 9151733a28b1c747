/*
 * Builder whose setters each call copyOnWrite and then apply a value to instance through a static
 * SettingsHelper method.
 */
package unnamed;

public final class SettingsBuilder extends GeneratedMessageBuilder {
        public SettingsBuilder(k70 message) {
            super(message);
        }

        public final void setSettings(SettingsSetter settingsSetter) {
            // instance must be a SettingsHelper and the setter's built result a SettingsPayload,
            // or the casts throw ClassCastException.
            copyOnWrite();
            SettingsHelper.applyPayload((SettingsHelper) instance, (SettingsPayload) settingsSetter.build());
        }

        public final void setConfig(SettingsActions settingsActions) {
            copyOnWrite();
            SettingsHelper.applyConfig((SettingsHelper) instance, (TelemetryConfig) settingsActions.build());
        }

        public final void setVersion(int i) {
            copyOnWrite();
            SettingsHelper.applyVersion((SettingsHelper) instance, i);
        }
    }
