package unnamed;

import java.util.ArrayList;

/**
 * One table as VE auto-tune works on it (the VE table, or the idle VE table beside it): where it
 * lives on the ECU, its axes, the values read from it, the values the session expects there, and
 * the edits written but not yet confirmed by a read-back ([row][column] throughout, NaN where none).
 * The callers reach the table's setting under the names field, setting, source, table, tune and
 * provider.
 */
public final class TableModel {
    public final TableSetting field;
    public final TableSetting setting;
    public final TableSetting source;
    public final TableSetting table;
    public final TableSetting tune;
    public final TableSetting provider;
    public final float[] xAxis;
    public final float[] yAxis;
    public final int cols;
    public final int columns;
    public final int numRpms;
    public final int rows;
    public final int numLoads;
    /** The table's bytes as last read. */
    public byte[] data;
    public final byte[] offset;
    /** The values as last read. */
    public final double[][] values;
    public final double[][] currentValues;
    /** The values the session last wrote or accepted. */
    public final double[][] expected;
    /** The values the ECU held before a write, to put back when the write can't start. */
    public final double[][] savedVe;
    public final double[][] baseValues;
    /** Values written and then read back as written. */
    public final double[][] pendingValues;
    /** Values written that did not read back yet. */
    public final double[][] pendingMarks;
    public final Object limits;
    public final Object options;
    public final Object lock = new Object();
    /** The table's learner (learner is the same): the session's own for its table (on its axes), else one that starts from the values read, with the session's settings. */
    public final VeTableLearner grid;
    /** As a revert's write job: the values before and after it, and the cells' layout. */
    public final double[][] before;
    public final double[][] after;
    public final CellGrid layout;
    public VeTableLearner learner;
    public boolean enabled = true;
    public boolean active = true;
    public boolean stale;
    public boolean dirty;
    /** Whether the table is a protected one (TableRegistry), which a revert must not reflash. */
    public boolean locked;
    /** Whether the pending-burn lookup ran for this table, and whether it found the table pending. */
    public boolean burnChecked;
    public boolean burnRequired;
    public boolean partial;

    public TableModel(TableSetting field, float[] xAxis, float[] yAxis, byte[] data, double[][] values, double[][] expected, Object limits, Object options) {
        this.field = this.setting = this.source = this.table = this.tune = this.provider = field;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        this.cols = this.columns = this.numRpms = xAxis.length;
        this.rows = this.numLoads = yAxis.length;
        this.data = data;
        this.offset = data;
        this.values = this.currentValues = values;
        this.expected = this.baseValues = expected == values ? TuneController.copy(values) : expected;
        this.pendingValues = nanGrid(this.rows, this.cols);
        this.pendingMarks = nanGrid(this.rows, this.cols);
        this.changedAt = nanGrid(this.rows, this.cols);
        this.limits = limits;
        this.options = options;
        VeTableLearner session = (VeTableLearner) options;
        this.grid = this.learner = session.rpmAxis == xAxis ? session : new VeTableLearner(xAxis, yAxis, values, session.config, session.delayModel, new DoubleMapper(field.setting, 0), session.minCorrection, session.maxCorrection, session.afrRange);
        this.before = this.expected;
        this.savedVe = this.expected;
        this.after = this.values;
        this.layout = new CellGrid(field.setting, true, false, this.cols, this.rows);
    }

    public static double[][] nanGrid(int rows, int cols) {
        double[][] out = new double[rows][cols];
        for (double[] row : out) {
            java.util.Arrays.fill(row, Double.NaN);
        }
        return out;
    }

    /** Takes a fresh read of the table's bytes as its values. */
    public final void applyBytes(byte[] bytes) {
        synchronized (this.lock) {
            this.data = bytes;
            for (int row = 0; row < this.rows; row++) {
                for (int col = 0; col < this.cols; col++) {
                    this.values[row][col] = this.field.readNumber(row * this.cols + col, bytes);
                }
            }
        }
    }

    /** Whether the table holds what the session expects in every cell. */
    public final boolean matchesSource() {
        return changeCount() == 0;
    }

    /** How many cells hold something else than the session expects. */
    public final int changeCount() {
        int n = 0;
        synchronized (this.lock) {
            for (int row = 0; row < this.rows; row++) {
                for (int col = 0; col < this.cols; col++) {
                    if (!TuneController.isSameValue(this.values[row][col], this.expected[row][col])) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /** When each cell last read back a change, in elapsed-realtime seconds; NaN for never. */
    public final double[][] changedAt;

    public final void setCellValue(int col, int row, double value) {
        this.values[row][col] = value;
    }

    public final void setCellTime(int col, int row, double seconds) {
        this.changedAt[row][col] = seconds;
    }

    /** How many written cells have not read back as written yet. */
    public final int pendingCount() {
        int n = 0;
        for (double[] row : this.pendingMarks) {
            for (double v : row) {
                if (!Double.isNaN(v)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The written cells not confirmed yet, each {column, row, value}. */
    public final ArrayList pendingChanges() {
        ArrayList out = new ArrayList();
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                double v = this.pendingMarks[row][col];
                if (!Double.isNaN(v)) {
                    out.add(new double[]{col, row, v});
                }
            }
        }
        return out;
    }
}
