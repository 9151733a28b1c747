package unnamed;

/**
 * One condition of a mood element's state: a channel compared by op (0 above, 1 below, 2 gauge
 * warning, 3 gauge danger, 4 no data, -1 never) with threshold. key ("g1~s2c0") names the condition
 * for its per-dashboard channel override.
 */
public final class AlertCondition {
    public final String channel;
    public final int op;
    public final double threshold;
    public final String key;

    public AlertCondition(String channel, int op, double threshold, String key) {
        this.channel = channel;
        this.op = op;
        this.threshold = threshold;
        this.key = key;
    }
}
