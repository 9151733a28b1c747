package unnamed;

import android.os.IInterface;

/**
 * A telemetry callback that crosses processes over Binder.
 */
public interface TelemetryHandle extends IInterface {
}
