package unnamed;

/**
 * One result of the menu search: its label, where it lies in the menu, a description, and how to
 * reach it, the menu level with the path of level ids and titles, or a screen to open.
 */
public final class ActionTarget {
    public final String name;
    public final String path;
    public final String description;
    public final int level;
    public final int[] levelIds;
    public final String[] labels;
    public final Class activityClass;

    public ActionTarget(String name, String path, String description, int level, int[] levelIds, String[] labels, Class activityClass) {
        this.name = name;
        this.path = path;
        this.description = description;
        this.level = level;
        this.levelIds = levelIds;
        this.labels = labels;
        this.activityClass = activityClass;
    }
}
