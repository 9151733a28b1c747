package unnamed;

/**
 * One row of the dashboard menu as MenuBuilder builds it: its type (0 action, 1 screen or group,
 * 2 submenu level, 3 header label), label and action, the level a submenu row opens, the key
 * rows are deduplicated on, and whether it is locked (a feature not installed: shown dimmed),
 * hidden, or offered to the menu search.
 */
public final class MenuItem {
    public final int type;
    public final String label;
    public final Runnable action;
    public final int level;
    public String key;
    public boolean locked;
    public boolean hidden;
    public boolean primary;

    public MenuItem(int type, String label, Runnable action, int level) {
        this.type = type;
        this.label = label;
        this.action = action;
        this.level = level;
    }
}
