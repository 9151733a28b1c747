package cc.mibevo.dashforge;

/** How a feature is sold: free to everyone, or unlocked by a one-time purchase or code. */
public enum FeatureTier {
    FREE("Free"),
    ONE_TIME("Pro");

    public final String label;

    FeatureTier(String label) {
        this.label = label;
    }
}
