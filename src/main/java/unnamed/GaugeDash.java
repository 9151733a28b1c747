package unnamed;

/**
 * The dashboard's shared capture slot: CaptureRecorder puts the last finished cranking capture
 * here, on the main thread.
 */
public final class GaugeDash {
    public static final GaugeDash INSTANCE = new GaugeDash();

    public GaugeData lastCapture;

    public static GaugeDash getInstance() {
        return INSTANCE;
    }
}
