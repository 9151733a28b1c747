package unnamed;

/** A table that a tune edit would also change: its name and what about it matches. */
public final class PendingMatch {
    public final String name;
    public final String detail;

    public PendingMatch(String name, String detail) {
        this.name = name;
        this.detail = detail;
    }
}
