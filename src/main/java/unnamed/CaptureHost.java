package unnamed;

/** What a CaptureRecorder records for; the recorder keeps a reference to it and asks nothing of it. */
public final class CaptureHost {
}
