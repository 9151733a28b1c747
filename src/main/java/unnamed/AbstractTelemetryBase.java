/*
 * Abstract RemoteStub that is also a TelemetryHandle, with DEFAULT_MODE set to zero.
 */
package unnamed;

public abstract class AbstractTelemetryBase extends RemoteStub implements TelemetryHandle {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
    }

    public AbstractTelemetryBase() {
        super();
    }
}
