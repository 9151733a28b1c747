/*
 * Builder setters whose each call runs copyOnWrite first, then writes the value into the instance
 * cast to TelemetryConfig; setLevel stores it as the sample count.
 */
package unnamed;

public final class SettingsActions extends GeneratedMessageBuilder {
   public SettingsActions(k70 instance) {
      super(instance);
   }

   public final void setEnabled(boolean value) {
      this.copyOnWrite();
      TelemetryConfig.setEnabled((TelemetryConfig)this.instance, value);
   }

   public final void setLevel(int value) {
      this.copyOnWrite();
      TelemetryConfig.setSampleCount((TelemetryConfig)this.instance, value);
   }
}
