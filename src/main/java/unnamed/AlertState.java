package unnamed;

/**
 * One state of a mood element: its label, the image it shows, whether any (else all) of its
 * conditions must hold, and for how long (holdSecs) before it becomes active.
 */
public final class AlertState {
    public final String label;
    public final String image;
    public final boolean anyOf;
    public final AlertCondition[] conditions;
    public final double holdSecs;

    public AlertState(String label, String image, boolean anyOf, AlertCondition[] conditions, double holdSecs) {
        this.label = label;
        this.image = image;
        this.anyOf = anyOf;
        this.conditions = conditions;
        this.holdSecs = holdSecs;
    }
}
