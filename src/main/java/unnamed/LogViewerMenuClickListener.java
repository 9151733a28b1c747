/*
 * Handles item clicks from the log viewer's dialogs, where the mode fixed at construction decides
 * what an index means. Mode 0 runs one analysis over the activity's logStore: high-throttle
 * ranges, AFR deviation ranges, a column picker, or fault and status ranges built from
 * ECU-specific fault definitions. Mode 1 resets the chart view. Any other mode treats the index as
 * a position in the activity's rangeBounds list and zooms the chart there. The fault path clears
 * and refills rangeBounds, rangeValues and rangeTexts together, entry by entry, so one index
 * points to the same range in all three lists.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cc.mibevo.dashforge.LogViewerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public final class LogViewerMenuClickListener implements DialogInterface.OnClickListener {
    // 0 = analysis menu, 1 = reset the chart view, other = jump to a listed range.
    public final int mode;

    /**
     * Supplies the log store, the chart and the three range lists that this listener reads and
     * writes.
     */
    public final LogViewerActivity activity;

    public LogViewerMenuClickListener(LogViewerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // Analysis menu: throttle, AFR deviation, channel list or status ranges.
                LogViewerActivity owner = this.activity;
                LogFile store = owner.logStore;
                // With no log loaded, a click does nothing.
                if (store == null) return;

                if (which == 0) {
                    float[] values = store.getChannelData("tps");
                    float[] time = ((float[][]) owner.logStore.columnData)[0];

                    if (values == null) {
                        owner.showToast(TuneUtil.getStringOrFallback(owner, 1803));
                    } else {
                        // The maximum starts at −Float.MAX_VALUE and skips NaN samples. If every
                        // sample is NaN it falls back to 0. For [NaN, 40, 85] the maximum is 85.
                        float max = -3.4028235E38f;

                        for (float value : values) {
                            if (!Float.isNaN(value) && value > max) {
                                max = value;
                            }
                        }
                        if (max == -3.4028235E38f) {
                            max = 0f;
                        }

                        // A row counts as high throttle at 70 or above. The values array must hold
                        // at least rowCount samples.
                        boolean[] active = new boolean[owner.logStore.rowCount];
                        for (int i = 0; i < owner.logStore.rowCount; i++) {
                            active[i] = !Float.isNaN(values[i]) && values[i] >= 70.0F;
                        }

                        // The rounded maximum is shown in the dialog text through resource 1806.
                        owner.collectRanges(active, time, values,
                                true, "%", TuneUtil.getStringOrFallback(owner, 1804));
                        owner.showRangeDialog(TuneUtil.getStringOrFallback(owner, 1805),
                                TuneUtil.formatText(owner, 1806, Math.round(max)));
                    }
                } else if (which == 1) {
                    float[] actual = store.getColumnData("afr1");
                    float[] target = owner.logStore.getColumnData("afrtgt1");
                    float[] time = ((float[][]) owner.logStore.columnData)[0];

                    if (actual != null && target != null) {
                        boolean[] active = new boolean[owner.logStore.rowCount];
                        float[] deltas = new float[owner.logStore.rowCount];

                        for (int i = 0; i < owner.logStore.rowCount; i++) {
                            // A row is used only when actual AFR is between 9 and 21 inclusive and
                            // the target is a number. Actual 14.7 with target 13.2 gives a delta
                            // of 1.5 and marks the row; actual 22 gives NaN and leaves it
                            // unmarked.
                            boolean plausible = !Float.isNaN(actual[i])
                                    && actual[i] >= 9.0F && actual[i] <= 21.0F
                                    && !Float.isNaN(target[i]);
                            deltas[i] = plausible
                                    ? Math.abs(actual[i] - target[i]) : Float.NaN;
                            active[i] = plausible && deltas[i] >= 1.0F;
                        }

                        owner.collectRanges(active, time, deltas, true,
                                TuneUtil.getStringOrFallback(owner, 1808), "AFR");
                        owner.showRangeDialog(TuneUtil.getStringOrFallback(owner, 1809),
                                TuneUtil.getStringOrFallback(owner, 1810));
                    } else {
                        owner.showToast(TuneUtil.getStringOrFallback(owner, 1807));
                    }
                } else if (which == 2) {
                    ArrayList options = store.getSeriesNames();
                    String[] labels = new String[options.size()];

                    // Labels stay index-aligned with options, so the listener can map a chosen
                    // label back to its column name. Known channels show as "Label (name)", and
                    // other columns show their bare name.
                    for (int i = 0; i < options.size(); i++) {
                        GaugeInfo found = (GaugeInfo)
                                ChannelRegistry2.channelsByName.get(options.get(i));
                        labels[i] = found != null
                                ? Utils.appendTwoTo(new StringBuilder()
                                .append(ChannelRegistry2.getLabel(owner, found)).append(" ("),
                                (String) options.get(i), ")")
                                : (String) options.get(i);
                    }

                    (new AlertDialog.Builder(owner))
                            .setTitle(TuneUtil.getStringOrFallback(owner, 1800))
                            .setItems(labels, new DialogButtonListener(owner, options, labels, 14))
                            .setNegativeButton(TuneUtil.getStringOrFallback(owner, 11), null)
                            .show();
                } else {
                    ArrayList notes = owner.rangeTexts;
                    ArrayList positions = owner.rangeValues;
                    ArrayList bounds = owner.rangeBounds;
                    String firmware = (String) store.callback;
                    if (firmware != null) {
                        firmware = SyncUtil.stripUserPrefix(firmware);
                    }
                    String preamble = (String) store.preamble;

                    // ECU type from the firmware signature, else from the log header.
                    int detectedInterface = CacheState.detectEcuType(firmware);
                    if (detectedInterface == 0) {
                        String header = preamble.trim();
                        if (header.startsWith("MS3")) {
                            detectedInterface = 1;
                        } else if (header.startsWith("MS2Extra comms342")) {
                            detectedInterface = 2;
                        } else if (header.toLowerCase(Locale.US).startsWith("speeduino")) {
                            detectedInterface = 3;
                        }
                    }

                    MultiCallback statusLookup = new MultiCallback(22, store);
                    LogFile logFile = (LogFile) statusLookup.owner;
                    float[] timeAxis = ((float[][]) store.columnData)[0];
                    int sampleCount = store.rowCount;

                    // When this set is present, it limits which fault definitions are used and
                    // turns off the column-based guess below.
                    Set selectedColumns = (Set) store.codec;
                    ResultBuffer fault = new ResultBuffer();
                    fault.index = detectedInterface;
                    ArrayList entries = fault.items;
                    ArrayList columns = fault.history;
                    // Still unknown: guess the ECU type from the logged columns.
                    if (fault.index == 0 && selectedColumns == null) {
                        // Any status6 or CEL status column implies type 1; any engineProtect
                        // column implies type 3.
                        if (store.getColumnData("status6") != null
                                || store.getColumnData("cel_status") != null
                                || store.getColumnData("CEL status") != null) {
                            fault.index = 1;
                        } else if (store.getColumnData("engineProtectStatus") != null
                                || store.getColumnData("engineProtectRPM") != null
                                || store.getColumnData("engineProtectAFR") != null) {
                            fault.index = 3;
                        }
                    }
                    if (fault.index != 0 && timeAxis != null) {
                        FaultDef[] registry = CacheState.faultDefs;
                        // Only the first 18 definitions are scanned, so the registry must hold at
                        // least that many. A definition is skipped when it belongs to another ECU
                        // type, when the set excludes its key, or when its linked column is absent
                        // from the set or the log.
                        for (int i = 0; i < 18; i++) {
                            FaultDef code = registry[i];
                            if (code.ecuType != fault.index) {
                                continue;
                            }
                            if (selectedColumns != null
                                    && !selectedColumns.contains(code.key)) {
                                continue;
                            }
                            String linkedColumn = code.alias;
                            if (linkedColumn != null
                                    && (selectedColumns != null
                                    ? !selectedColumns.contains(linkedColumn)
                                    : store.getColumnData(linkedColumn) == null)) {
                                continue;
                            }
                            DashForgeUtils.addStatusHighlights(
                                    fault, code, statusLookup, timeAxis, sampleCount);
                        }

                        if (fault.index == 3) {
                            FaultDef limiter = CacheState.rpmLimiterDef;
                            // Type 3 logs also get the RPM limiter highlights unless the set
                            // leaves out engineProtectRPM.
                            if (selectedColumns == null
                                    || selectedColumns.contains("engineProtectRPM")) {
                                DashForgeUtils.addStatusHighlights(
                                        fault, limiter, statusLookup, timeAxis, sampleCount);
                            }
                        }

                        boolean showStatus9 = selectedColumns != null
                                && selectedColumns.contains("status9");
                        if (fault.index == 1) {
                            float[] maskOne = logFile.getColumnData("cel_status");
                            if (maskOne == null) {
                                maskOne = logFile.getColumnData("CEL status");
                            }
                            float[] maskTwo = logFile.getColumnData("cel_status2");
                            if (maskTwo == null) {
                                maskTwo = logFile.getColumnData("CEL status2");
                            }
                            if (maskOne != null) {
                                fault.active = true;
                                // Bits 0–15 come from the first mask. In the loop below, bits from
                                // 16 up to FAULT_COUNT−1 use the second mask shifted down, so bit
                                // 18 tests 1<<2 = 4.
                                for (int bit = 0; bit < 16; bit++) {
                                    DashForgeUtils.addRanges(fault, bit, timeAxis, maskOne,
                                            sampleCount, 1 << bit);
                                }
                            }
                            if (maskTwo != null) {
                                fault.active = true;
                                for (int bit = 16;
                                     bit < FaultCodes.FAULT_COUNT; bit++) {
                                    DashForgeUtils.addRanges(fault, bit, timeAxis, maskTwo,
                                            sampleCount, 1 << bit - 16);
                                }
                            }

                            // Without a status mask, use the per-code columns.
                            boolean usedIndividualCurrents = false;
                            String[] currentColumns = DashForgeUtils.celStatusKeys;
                            // Per-code columns are read only for bits whose mask column is
                            // missing, and they are passed with a mask of 0.
                            for (int bit = 0;
                                 bit < 18 && bit < FaultCodes.FAULT_COUNT; bit++) {
                                float[] mask = bit < 16 ? maskOne : maskTwo;
                                if (mask == null) {
                                    float[] current =
                                            store.getColumnData(currentColumns[bit]);
                                    if (current != null) {
                                        usedIndividualCurrents = true;
                                        fault.active = true;
                                        DashForgeUtils.addRanges(
                                                fault, bit, timeAxis, current, sampleCount, 0);
                                    }
                                }
                            }

                            // columns gathers the names of missing status columns, so the message
                            // can say which columns would have given more results.
                            if (store.getColumnData("status6") == null) {
                                columns.add("status6");
                            }
                            if (store.getColumnData("status7") == null) {
                                columns.add("status7");
                            }
                            if (showStatus9 && store.getColumnData("status9") == null) {
                                columns.add("status9");
                            }
                            if (maskOne == null && !usedIndividualCurrents) {
                                columns.add("cel_status");
                            }
                        } else if (fault.index == 2) {
                            if (store.getColumnData("status2") == null) {
                                columns.add("status2");
                            }
                        } else if (fault.index == 3 && !fault.active) {
                            columns.add("engineProtectStatus");
                        }

                        // Entries are sorted before the lists are filled, so the dialog shows them
                        // in the order the comparator sets.
                        Collections.sort(entries, new EntryComparator(11));
                    }

                    // All three lists are cleared on every run, so earlier ranges never mix with
                    // new ones or upset the index alignment.
                    bounds.clear();
                    positions.clear();
                    notes.clear();
                    if (!fault.active) {
                        TraceGraphView chart = owner.chartView;
                        if (chart != null) {
                            chart.ranges = null;
                            chart.invalidate();
                        }
                        // A generic message (1833) is shown when the ECU type is unknown or no
                        // column is missing; otherwise message 1832 names the missing columns.
                        boolean explain = fault.index == 0 || columns.isEmpty();
                        owner.showToast(explain ? TuneUtil.getStringOrFallback(owner, 1833)
                                : TuneUtil.formatText(owner, 1832,
                                FaultCodes.join(", ", columns)));
                    } else {
                        for (Object item : entries) {
                            HighlightItem current = (HighlightItem) item;
                            FaultDef ruleDetails = current.fault;
                            float endTime = current.end;
                            float startTime = current.start;
                            String title = ruleDetails != null
                                    ? TuneUtil.getStringOrFallback(owner, ruleDetails.titleId)
                                    : TuneUtil.formatText(owner, 1831,
                                    FaultCodes.localizedFault(
                                            owner, FaultCodes.faultName(current.code)));

                            // Bounds, start positions and notes are appended together, one entry
                            // each, which keeps the default branch's index lookup correct.
                            bounds.add(new float[]{startTime, endTime});
                            positions.add(startTime);
                            notes.add(TuneUtil.formatText(owner, 1830, title,
                                    DashForgeUtils.formatDuration((int) startTime),
                                    DashForgeUtils.formatDuration((int) endTime),
                                    endTime - startTime < 0.05F ? "<0.1"
                                            : String.format(Locale.US, "%.1f",
                                            endTime - startTime)));
                        }

                        boolean noColumns = columns.isEmpty();
                        owner.showRangeDialog(
                                TuneUtil.getStringOrFallback(owner, 1829),
                                noColumns
                                        ? TuneUtil.getStringOrFallback(owner, 1834)
                                        : TuneUtil.formatText(owner, 1835,
                                        FaultCodes.join(", ", columns)));
                    }
                }
                break;
            case 1:
                TraceGraphView graph = this.activity.chartView;
                if (graph != null) {
                    // The fling is cancelled first so that a running scroll cannot move the view
                    // after it has been reset to the full span.
                    graph.cancelFling();
                    graph.viewMin = 0.0F;
                    graph.viewMax = graph.maxSpan;
                    graph.cursorX = Float.NaN;
                    graph.invalidate();
                }
                break;
            default:
                ArrayList items = this.activity.rangeBounds;
                // The index must lie within rangeBounds, and a chart must exist.
                if (which >= 0 && which < items.size() && this.activity.chartView != null) {
                    float[] selected = (float[]) items.get(which);
                    // Padding is 40% of the range, but at least 1. A range of 10–15 becomes 8–17;
                    // a range of 10–11 becomes 9–12.
                    float pad = Math.max(1.0F, (selected[1] - selected[0]) * 0.4F);
                    this.activity.chartView.setRangeClamped(selected[0] - pad, selected[1] + pad);
                    TraceGraphView graphViewx = this.activity.chartView;
                    // The cursor goes to the range's start time, stored at the same index in
                    // rangeValues.
                    graphViewx.cursorX = (Float) this.activity.rangeValues.get(which);
                    graphViewx.invalidate();
                }
                break;
        }
    }
}
