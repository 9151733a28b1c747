package unnamed;

/**
 * The tune table behind one curve of the starts optimizer: the name the table viewer opens it
 * under (null for a curve made of single settings, which the viewer can't open) and its title.
 */
public final class OptimizerTable {
    public final String tablePath;
    public final String title;

    public OptimizerTable(String tablePath, String title) {
        this.tablePath = tablePath;
        this.title = title;
    }
}
