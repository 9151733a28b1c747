/*
 * Applies live data callbacks to the table viewer activity, which holds all of the state; this
 * class keeps only the reference. For a loaded curve, onData moves a cursor to the live value's
 * fractional position along the x labels. For a table, it highlights the nearest cell, shows the
 * cell value and, for VE tables, AFR against its target, and sets the edit buttons.
 * onVisibilityChanged shows or hides the status text and leaves edit mode when hidden, and onEnd
 * clears the cursors and selection.
 */
package unnamed;

import android.os.SystemClock;
import android.view.View;

import cc.mibevo.dashforge.TableViewerActivity;

import java.util.Locale;

public final class TableViewerUpdater implements DataCallback2 {
    public final TableViewerActivity activity;

    public TableViewerUpdater(TableViewerActivity activity) {
        this.activity = activity;
    }

    public void onVisibilityChanged(boolean visible) {
        TableViewerActivity a = this.activity;
        a.liveVisible = visible;

        // Hiding the live view also leaves edit mode and resets the toolbar, selection and
        // dragging.
        if (!visible && a.editMode) {
            a.editMode = false;
            a.statusText.setText(BurnHelper.tuneLabel(a));
            a.statusText.setTextColor(0xFF8AB4F8);
            if (a.tableView != null && a.tableView.editing) {
                a.tableView.editing = false;
                a.tableView.invalidate();
            }
            if (a.curveView != null) a.curveView.draggable = false;
            if (a.tableView != null) a.tableView.resetSelection();
            if (a.editToolbar != null) a.editToolbar.setVisibility(View.GONE);
        }

        if (a.currentCurve != null) {
            // The values 0 and 8 passed to setVisibility are View.VISIBLE and View.GONE. A curve
            // shows status only when noFormulaTable is set, and a table only when it is editable.
            a.curveStatusVisible = visible && a.noFormulaTable;
            a.statusText.setVisibility(a.curveStatusVisible ? 0 : 8);
            if (a.subtitleView != null) a.updateSubtitle();
        } else if (a.currentTable != null) {
            a.tableStatusVisible = visible && a.tableEditable;
            a.statusText.setVisibility(a.tableStatusVisible ? 0 : 8);
            a.updateSubtitle();
        } else if (a.tableAxes != null) {
            a.statusText.setVisibility(!visible ? 8 : 0);
        }
    }

    @Override
    public void onData(byte[] payload, long capturedAtMs) {
        TableViewerActivity a = activity;
        // Updates are skipped while the screen is not resumed, when nothing is loaded, or while
        // TuneController2 reports that it is active.
        if (!a.isResumed) return;
        if (a.currentTable == null && a.currentCurve == null) return;
        if (TuneController2.isActive()) {
            return;
        }

        if (a.currentCurve != null) {
            if (a.curveView == null) return;

            String channelName = a.currentCurve.channelName;
            // An empty channel name, "None", or a missing channel map leaves the curve without a
            // live cursor.
            DataChannel channel = (channelName == null || channelName.isEmpty() || "None".equals(channelName) || a.channelMap == null)
                    ? null
                    : (DataChannel) a.channelMap.get(channelName);
            if (channel == null) {
                a.curveView.clearCursor();
                return;
            }

            double value = ChannelRegistry.evaluateChannel(channel, payload, TableViewerActivity.hasConnection());
            if (Double.isNaN(value)) {
                a.curveView.clearCursor();
                return;
            }

            // The value is converted to the display units so it can be compared with the x labels.
            float displayY = (float) a.toDisplayValue(a.displayMode, value);

            // fractional index of the live value along a rising axis; -1 when it cannot be placed
            float indexPos = -1f;
            float[] xLabels = a.curveView.xLabels;
            int pointCount = a.curveView.pointCount;
            if (xLabels != null && pointCount >= 1 && !Float.isNaN(displayY)) {
                // A cursor is placed only on a rising axis, and values beyond the ends clamp to
                // them. Example: labels 0, 50, 100 and a value of 75 land in segment 1 with t =
                // 0.5, giving 1.5. A descending step ends the search and leaves -1.
                if (pointCount <= 1 || !(xLabels[pointCount - 1] < xLabels[0])) {
                    if (displayY <= xLabels[0]) {
                        indexPos = 0f;
                    } else if (displayY >= xLabels[pointCount - 1]) {
                        indexPos = pointCount - 1f;
                    } else {
                        for (int si = 0; si < pointCount - 1; si++) {
                            if (xLabels[si + 1] < xLabels[si]) break;
                            if (displayY <= xLabels[si + 1]) {
                                float dr = xLabels[si + 1] - xLabels[si];
                                float t = dr > 1e-6f ? (displayY - xLabels[si]) / dr : 0f;
                                indexPos = si + t;
                                break;
                            }
                        }
                    }
                }
            }

            // The view is redrawn only when the cursor actually moves.
            if (indexPos != a.curveView.cursorPosition) {
                a.curveView.cursorPosition = indexPos;
                a.curveView.invalidate();
            }
            return;
        }

        a.currentRpm = a.readSensorValue("rpm", payload);

        // Pending unsaved edits, or missing axis or cell data, suppress the live highlight.
        if (a.tableAxes == null || a.cellValues == null || a.xAxisValues == null || a.yAxisValues == null || a.hasPendingChanges) {
            a.clearHighlight();
            return;
        }

        double valueX = a.readSensorValue(a.tableAxes.xChannel, payload);
        double valueY = a.readSensorValue(a.tableAxes.yChannel, payload);

        if (Double.isNaN(valueX) || Double.isNaN(valueY)) {
            a.clearHighlight();
            return;
        }

        a.tableView.cursorVisible = true;
        a.tableView.cursorX = (float) valueX;
        a.tableView.cursorY = (float) valueY;
        a.tableView.invalidate();

        int sc = SyncUtil.nearestIndexFD(a.xAxisValues, valueX);
        int sr = SyncUtil.nearestIndexFD(a.yAxisValues, valueY);

        // a recent manual highlight temporarily overrides the live cell
        boolean frozen = a.highlightCol >= 0 && SystemClock.uptimeMillis() < a.highlightExpiry;
        if (!frozen) {
            a.highlightRow = -1;
            a.highlightCol = -1;
        }
        a.selectedCol = frozen ? a.highlightCol : sc;
        a.selectedRow = frozen ? a.highlightRow : sr;

        int vc = frozen ? a.highlightCol : sc;
        int vr = frozen ? a.highlightRow : sr;

        if (vc >= 0 && vr >= 0) {
            if (vc != a.tableView.selectedColumn || vr != a.tableView.selectedRow) {
                a.tableView.selectedColumn = vc;
                a.tableView.selectedRow = vr;
                a.tableView.invalidate();
            }
        } else {
            a.tableView.clearCursor();
        }

        StringBuilder sb = new StringBuilder();

        sb.append(String.format(Locale.US, "\u25b2 %.0f rpm \u00b7 %.0f", valueX, valueY));
        // The bounds check keeps cellValues indexing inside rowCount and columnCount. The format
        // string comes from Utils.appendIntAndTextTo, built from "%.", interpolationMode and "f".
        if (a.selectedCol >= 0 && a.selectedRow >= 0 && a.selectedRow < a.rowCount && a.selectedCol < a.columnCount) {
            sb.append(" \u00b7 ");
            sb.append(String.format(Locale.US, Utils.appendIntAndTextTo(new StringBuilder("%."), a.interpolationMode, "f"), a.cellValues[a.selectedRow][a.selectedCol]));
        }

        // Only tables whose name starts with "veTable" add AFR, trying "afr1"/"afrtgt1" before
        // "afr"/"afrTarget". Example: 13.2 against 12.0 shows +10%.
        if (a.currentTable != null && a.currentTable.name != null && a.currentTable.name.startsWith("veTable")) {
            double afr = a.readSensorValue("afr1", payload);
            double afrTgt = a.readSensorValue("afrtgt1", payload);
            if (Double.isNaN(afr)) afr = a.readSensorValue("afr", payload);
            if (Double.isNaN(afrTgt)) afrTgt = a.readSensorValue("afrTarget", payload);

            if (!Double.isNaN(afr) && !Double.isNaN(afrTgt) && afrTgt > 0) {
                double pct = (afr / afrTgt - 1.0) * 100.0;
                sb.append(String.format(Locale.US, " \u00b7 AFR %.1f / %.1f (%+.0f%%)", afr, afrTgt, pct));
            }
        }

        a.valueLabel.setText(sb.toString());

        // The plus and minus buttons appear only in edit mode with the live view visible and
        // TuneController2 inactive.
        boolean editable = a.editMode && a.liveVisible && !TuneController2.isActive();
        a.minusButton.setVisibility(editable ? 0 : 8);
        a.plusButton.setVisibility(editable ? 0 : 8);
        a.toolbar2.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEnd() {
        // Resets rpm to NaN, hides and clears the table cursor, clears the curve cursor, hides the
        // second toolbar and drops the selection.
        TableViewerActivity a = activity;
        a.currentRpm = Double.NaN;
        if (a.tableView != null) {
            if (a.tableView.cursorVisible) {
                a.tableView.cursorVisible = false;
                a.tableView.invalidate();
            }
            a.tableView.clearCursor();
        }
        if (a.curveView != null) a.curveView.clearCursor();
        if (a.toolbar2 != null) a.toolbar2.setVisibility(View.GONE);
        a.selectedCol = -1;
        a.selectedRow = -1;
    }
}
