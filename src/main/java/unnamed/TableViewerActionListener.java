/*
 * Toolbar handler for the table viewer, with one instance per button and action choosing what a
 * tap does. Actions 0, 1, 10 and above step the selection or the cell value through static
 * helpers. Actions 2, 3 and 8 open dialogs whose listeners perform the edit. Action 4 builds a
 * TableInterpolator from the selection's four corner values, action 6 rescales the displayed
 * mixture values, action 7 toggles tuning, and action 9 starts a chunk read. Every action reads
 * and writes the activity's fields directly, so all instances share that state.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import cc.mibevo.dashforge.TableViewerActivity;

public final class TableViewerActionListener implements View.OnClickListener {
    public final int action;
    public final TableViewerActivity activity;

    public TableViewerActionListener(TableViewerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        final TableViewerActivity a = activity;
        switch (action) {
            case 0:
                TableViewerActivity.stepSelection(a, -1);
                return;
            case 1:
                TableViewerActivity.stepSelection(a, 1);
                return;
            case 2:
                // Each selection-based action checks for a null selection and shows the same
                // toast.
                if (a.tableView.getSelection() == null) {
                    a.showToast(TuneUtil.getStringOrFallback(a, 3644));
                    return;
                }
                EditText input = new EditText(a);
                // 12290 is TYPE_CLASS_NUMBER (2) plus the decimal (8192) and signed (4096) flags,
                // so signed decimal values can be typed.
                input.setInputType(12290);
                // Prefilled with 100 and selected on focus, so typing replaces it. This dialog
                // passes mode 0 to ValueInputClickListener, and the set dialog below passes mode
                // 1.
                input.setText("100");
                input.setSelectAllOnFocus(true);
                new AlertDialog.Builder(a)
                        .setTitle(TuneUtil.getStringOrFallback(a, 3645))
                        .setMessage(TuneUtil.getStringOrFallback(a, 3646))
                        .setView(input)
                        .setPositiveButton(TuneUtil.getStringOrFallback(a, 3647), new ValueInputClickListener(a, input, 0))
                        .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null)
                        .show();
                return;
            case 3:
                if (a.tableView.getSelection() == null) {
                    a.showToast(TuneUtil.getStringOrFallback(a, 3644));
                    return;
                }
                EditText setInput = new EditText(a);
                setInput.setInputType(12290);
                setInput.setText("");
                setInput.setSelectAllOnFocus(true);
                new AlertDialog.Builder(a)
                        .setTitle(TuneUtil.getStringOrFallback(a, 3648))
                        .setView(setInput)
                        .setPositiveButton(TuneUtil.getStringOrFallback(a, 3565), new ValueInputClickListener(a, setInput, 1))
                        .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null)
                        .show();
                return;
            case 4:
                int[] sel = a.tableView.getSelection();
                if (sel == null) {
                    a.showToast(TuneUtil.getStringOrFallback(a, 3644));
                    return;
                }
                // The selection is read as row start, row end, column start, column end. Rows go
                // through mapRow before indexing cellValues, while columns index it directly.
                int r1 = sel[0];
                int r2 = sel[1];
                int c1 = sel[2];
                int c2 = sel[3];
                double topLeft = a.cellValues[a.tableView.mapRow(r1)][c1];
                double topRight = a.cellValues[a.tableView.mapRow(r1)][c2];
                double bottomLeft = a.cellValues[a.tableView.mapRow(r2)][c1];
                double bottomRight = a.cellValues[a.tableView.mapRow(r2)][c2];
                // Arguments go columns first and then rows, each with the end before the start,
                // followed by the four corner values.
                a.tuneSelectedCells(new TableInterpolator(c2, c1, r2, r1, topLeft, topRight, bottomLeft, bottomRight));
                return;
            case 5:
                a.tableView.clearSelection();
                return;
            case 6:
                // Converts only AFR tables that have values and a positive stoich value; otherwise
                // the tap does nothing.
                if (a.isAfrTable && a.cellValues != null && !Double.isNaN(a.stoichValue) && a.stoichValue > 0.0) {
                    // The scale factor is taken before and after flipping the display, and every
                    // cell is multiplied by their ratio; for example, factors of 2 and then 1
                    // halve each cell.
                    double before = a.computeScaleFactor();
                    a.afrDisplay = !a.afrDisplay;
                    double factor = a.computeScaleFactor() / before;
                    // Bounded by rowCount and columnCount rather than by the array lengths.
                    for (int row = 0; row < a.rowCount; row++) {
                        for (int col = 0; col < a.columnCount; col++) {
                            float[] cells = a.cellValues[row];
                            cells[col] = (float) (cells[col] * factor);
                        }
                    }
                    // Interpolation mode is 1 in AFR display and 2 in lambda display.
                    a.interpolationMode = a.afrDisplay ? 1 : 2;
                    a.titleText.setText(TuneUtil.formatText(a, 3630, a.afrDisplay ? "AFR" : "λ"));
                    a.stepButton.setText(TuneUtil.getStringOrFallback(a, a.afrDisplay ? 3600 : 3599));
                    a.refreshView();
                    a.updateSubtitle();
                    return;
                }
                return;
            case 7:
                // Toggling needs a loaded state, a selected table or an available step.
                boolean hasCurrent = a.isLoaded || a.selectedTableInfo != null || a.stepAvailable;
                if (!hasCurrent) {
                    a.showToast(TuneUtil.getStringOrFallback(a, 3638));
                    return;
                }
                // Turning tuning on while burning is not allowed starts the tuning flow instead
                // and leaves isLoaded false.
                if (!a.isLoaded && !BurnHelper.isBurnAllowed(a, a.ecuProfile, TuneMode.TUNE)) {
                    BurnHelper.startTuning(a, a.ecuProfile);
                    return;
                }
                a.isLoaded = !a.isLoaded;
                a.actionButton.setText(a.isLoaded
                        ? TuneUtil.getStringOrFallback(a, 3563)
                        : BurnHelper.tuneLabel(a));
                a.actionButton.setTextColor(a.isLoaded ? -1522086 : -7686920);
                if (a.selectedTableInfo != null) {
                    // Graph dragging follows the new state only when a table is selected, and it
                    // stays off unless the default can be used.
                    a.graphView.draggable = a.isLoaded && a.canUseDefault;
                }
                boolean live = a.isLoaded && a.currentTable != null;
                // The table is redrawn only when the cursor's visibility actually changes.
                if (live != a.tableView.cursorVisible) {
                    a.tableView.cursorVisible = live;
                    a.tableView.invalidate();
                }
                // Leaving tuning clears the selection and hides the step panel.
                if (!a.isLoaded) {
                    a.tableView.clearSelection();
                    a.stepPanel.setVisibility(View.GONE);
                } else {
                    a.updateStatusText();
                }
                a.updateSubtitle();
                return;
            case 8:
                // Ignored while tuning is pending. The toast text, plural message and confirm
                // label all depend on whether TuneController2 is active.
                if (a.isTuningPending()) return;
                if (!a.hasSelection()) {
                    a.showToast(TuneUtil.getStringOrFallback(a,
                            TuneController2.isActive() ? 3567 : 3568));
                    return;
                }
                // The count is passed twice: once to choose the plural form and once as the format
                // argument.
                int count = a.selectedRowIndices.size();
                String body = TuneController2.isActive()
                        ? TuneUtil.formatPlural(a, 3664, count, count)
                        : TuneUtil.formatPlural(a, 3665, count, count);
                String confirmLabel = TuneController2.isActive()
                        ? TuneUtil.getStringOrFallback(a, 3569)
                        : TuneUtil.getStringOrFallback(a, 3666);
                BurnHelper.showConfirmDialog(a, body, confirmLabel, new TableViewerRefresher(a, 3));
                return;
            case 9:
                TuneStatusPanel holder = TornRespace.activeRecord;
                // Reads only when there is an active record and no tuning is pending.
                if (holder != null && !a.isTuningPending()) {
                    TornRespace.readAllChunks(a.ecuProfile, holder, new MultiCallback3(8, a, holder));
                    return;
                }
                return;
            case 10:
                TableViewerActivity.incrementCell(a, -1);
                return;
            // Covers 11 and any other value, stepping the cell up by one.
            default:
                TableViewerActivity.incrementCell(a, 1);
        }
    }
}
