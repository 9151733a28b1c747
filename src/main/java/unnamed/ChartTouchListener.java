package unnamed;

import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Two roles, chosen by the constructor. Built from five providers it supplies the event
 * scheduler's TaskDependencies (executor, backends, work scheduler, event store and guard), a new
 * one on each get(). Built from the auto-tune screen it is the exhaust-delay heatmap's table:
 * columns are the rpm ticks, rows the load ticks, and each cell the delay in ms that the edited
 * model (modelRef[0]) gives there; hatched cells are the ones its table sets.
 */
public final class ChartTouchListener implements ValueSupplier, ValueTable {
    public final Object executor;
    public final Object backends;
    public final Object workScheduler;
    public final Object eventStore;
    public final Object guard;

    public final VeAutoTuneActivity activity;
    public final ExhaustDelayModel[] modelRef;
    public final float[] rpmTicks;
    public final float[] loadTicks;
    public final ExhaustDelayModel model;

    public ChartTouchListener(ValueSupplier executor, ValueSupplier backends, ValueSupplier workScheduler,
                              ValueSupplier eventStore, ValueSupplier guard) {
        this.executor = executor;
        this.backends = backends;
        this.workScheduler = workScheduler;
        this.eventStore = eventStore;
        this.guard = guard;
        this.activity = null;
        this.modelRef = null;
        this.rpmTicks = null;
        this.loadTicks = null;
        this.model = null;
    }

    public ChartTouchListener(VeAutoTuneActivity activity, ExhaustDelayModel[] modelRef, float[] rpmTicks,
                              float[] loadTicks, ExhaustDelayModel model) {
        this.activity = activity;
        this.modelRef = modelRef;
        this.rpmTicks = rpmTicks;
        this.loadTicks = loadTicks;
        this.model = model;
        this.executor = null;
        this.backends = null;
        this.workScheduler = null;
        this.eventStore = null;
        this.guard = null;
    }

    @Override
    public Object get() {
        return new TaskDependencies((Executor) ((ValueSupplier) executor).get(),
                (BackendCache) ((ValueSupplier) backends).get(),
                (CrankingSettingsHolder) ((ValueSupplier) workScheduler).get(),
                (Dispatcher) ((ValueSupplier) eventStore).get(),
                (Dispatcher) ((ValueSupplier) guard).get());
    }

    /** The delay in ms at rpm tick column and load tick row. */
    public double delayAt(int column, int row) {
        return modelRef[0].lookupDelay(rpmTicks[column], loadTicks[row], Double.NaN);
    }

    @Override
    public int getCellIndex(int column, int row) {
        // Blue for a short delay, through to red at a second or more.
        return HeatmapView.blendColor(0x1565C0, 0xC62828, Math.min(1.0, delayAt(column, row) / 1000.0)) | 0xFF000000;
    }

    @Override
    public boolean isCellEnabled(int column, int row) {
        double[][] table = modelRef[0].delayTable;
        return table != null && row < table.length && column < table[row].length && !Double.isNaN(table[row][column]);
    }

    @Override
    public String getCellText(int column, int row) {
        return null;
    }

    @Override
    public double getCellValue(int column, int row) {
        return Double.NaN;
    }

    @Override
    public int getRowCount() {
        return loadTicks.length;
    }

    @Override
    public String getRowLabel(int column) {
        return DashForgeUtils.formatFixed(rpmTicks[column], 0);
    }

    @Override
    public int getColumnCount() {
        return rpmTicks.length;
    }

    @Override
    public String getColumnLabel(int row) {
        return DashForgeUtils.formatFixed(loadTicks[row], 0);
    }

    @Override
    public String formatCell(int column, int row) {
        return String.format(Locale.US, "%.0f", delayAt(column, row));
    }

    @Override
    public double getMinValue() {
        return Double.NaN;
    }

    @Override
    public double getMaxValue() {
        return Double.NaN;
    }
}
