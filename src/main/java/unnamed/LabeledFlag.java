package unnamed;

/**
 * One item offered for a support bundle: the section it stands for (priority, the index into the
 * chosen sections), its caption, and whether it starts ticked.
 */
public final class LabeledFlag {
    public final int priority;
    public final String name;
    public final boolean enabled;

    public LabeledFlag(int priority, String name, boolean enabled) {
        this.priority = priority;
        this.name = name;
        this.enabled = enabled;
    }
}
