package unnamed;

// One dashboard in a listing: its qualified id ("builtin:digital", "user:x"), its file stem,
// the label shown for it, and whether the delete list hides it (built-ins).
public final class DashEntry {
    public final String id;
    public final String name;
    public final String label;
    public final boolean hidden;

    public DashEntry(String id, String name, String label, boolean hidden) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.hidden = hidden;
    }
}
