package unnamed;

/** What the link threads share across connections: the fast-update request and link-down. */
public final class LinkMonitor {
    public static final LinkMonitor instance = new LinkMonitor();

    /** Set while realtime data should be polled as fast as the link allows. */
    public volatile boolean fastUpdates;

    /** A link ended, so its last frame no longer describes the ECU. */
    public final void onLinkDown() {
        EcuConnection.lastFrame = null;
    }
}
