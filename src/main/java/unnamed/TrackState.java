package unnamed;

public final class TrackState {

    public final LatencyStats latency = new LatencyStats();

    /**
     * lastSeq starts at -1, while both latency bounds start at Long.MAX_VALUE.
     */
    public long lastSeq = -1L;
    public long lastFrameMs;
    public long bestLatencyMs = Long.MAX_VALUE;
    public long prevBestLatencyMs = Long.MAX_VALUE;
    public long longestSilenceMs;
    public int frames;
    public int lost;
    public long windowStartMs;
    public long bestWindowStartMs;
}
