/*
 * Shifts a cell value by columnIndex times rate. The activity's unitMode picks the step: in mode 1
 * the shift is a percentage of the value's magnitude, otherwise it is a fixed amount.
 */
package unnamed;

import cc.mibevo.dashforge.TableViewerActivity;

public final class AdjustedValueFn implements ValueFormula {
    public final TableViewerActivity activity;
    public final int columnIndex;
    public final double rate;

    public AdjustedValueFn(TableViewerActivity activity, int columnIndex, double rate) {
        this.activity = activity;
        this.columnIndex = columnIndex;
        this.rate = rate;
    }

    @Override
    public final double evaluate(int row, int col, double value) {
        // Example: value 200, columnIndex 3, rate 5 gives 200 + 200*3*5/100 = 230 in percentage
        // mode, and 200 + 15 = 215 otherwise.
        if (this.activity.unitMode == 1) {
            return value + ((Math.abs(value) * ((double) this.columnIndex)) * this.rate) / 100.0d;
        }
        return value + (this.columnIndex * this.rate);
    }
}
