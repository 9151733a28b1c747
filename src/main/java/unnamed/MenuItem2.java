package unnamed;

/**
 * One entry of the menu search index (SyncUtil.menuEntries): the text id of its title, the text
 * id of a synonym that also finds it (-1 for none), and its key.
 */
public final class MenuItem2 {
    public final int titleRes;
    public final int synonymRes;
    public final String key;

    public MenuItem2(int titleRes, int synonymRes, String key) {
        this.titleRes = titleRes;
        this.synonymRes = synonymRes;
        this.key = key;
    }
}
