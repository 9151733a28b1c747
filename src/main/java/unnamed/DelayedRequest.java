/*
 * Runs as a database task that asks the owning session's uploader to schedule an upload for its
 * request, passing the stored delay plus one and a false flag; for example, 2 is passed as 3. It
 * always returns null.
 */
package unnamed;

public final class DelayedRequest implements DbTask {
    public final TuneSession owner;
    public final TransportContext request;
    public final int delay;

    public DelayedRequest(TuneSession tuneSession, TransportContext transportContext, int i) {
        this.owner = tuneSession;
        this.request = transportContext;
        this.delay = i;
    }

    @Override // unnamed.CriticalSection
    public final Object execute() {
        this.owner.uploader.scheduleUpload(this.request, this.delay + 1, false);
        return null;
    }
}
