package unnamed;

/**
 * One bindable slot of a dashboard (DashStore.collectEntries): the key its override is stored
 * under, its caption, the channel the dashboard itself binds, and the element kind.
 */
public final class ChannelSlot {
    public final String key;
    public final String label;
    public final String channel;
    public final String kind;

    public ChannelSlot(String key, String label, String channel, String kind) {
        this.key = key;
        this.label = label;
        this.channel = channel;
        this.kind = kind;
    }
}
