package unnamed;

public final class TrackState {

    public final jw timeline = new jw();

    /**
     * firstEventTime starts at -1, while both delay bounds start at Long.MAX_VALUE.
     */
    public long firstEventTime = -1L;
    public long lastEventTime;
    public long minDelay = Long.MAX_VALUE;
    public long maxDelay = Long.MAX_VALUE;
    public long elapsedTime;
    public int eventCount;
    public int retryCount;
    public long startTime;
    public long endTime;
}
