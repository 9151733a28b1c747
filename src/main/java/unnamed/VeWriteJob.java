package unnamed;

/**
 * A write of VE cells that a revert waits on: the table, its bytes, its size and layout, and the
 * values before and after the write ([row][column]). active is cleared once the write ends.
 */
public final class VeWriteJob {
    public final TableSetting setting;
    public final byte[] data;
    public final int rows;
    public final int cols;
    public final CellGrid layout;
    public final double[][] before;
    public final double[][] after;
    public volatile boolean active = true;

    public VeWriteJob(TableSetting setting, byte[] data, int rows, int cols, CellGrid layout, double[][] before, double[][] after) {
        this.setting = setting;
        this.data = data;
        this.rows = rows;
        this.cols = cols;
        this.layout = layout;
        this.before = before;
        this.after = after;
    }
}
