/*
 * Turns a fetched block payload into an editing dialog for one curve's axis values. deliver first
 * drops results whose request id or table no longer match the activity, then decodes the primary
 * axis and each layer from the payload into long arrays held on a StageResult. It builds a
 * scrolling form with one field per axis cell, plus fill, clear-targets, warning and info rows,
 * and titles the dialog. The StageResult, a TuneStatusPanel and a shared two-slot array go to the
 * text watcher, click, show and dismiss listeners, which carry the dialog's behaviour once it is
 * shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cc.mibevo.dashforge.TableViewerActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class TuneDialogCallback implements ResultListener2 {
    public final TableViewerActivity activity;
    /**
     * Compared with the activity's activeRequestId so that a late answer to an older request is
     * ignored.
     */
    public final int requestId;
    public final LinkedRule table;
    public final boolean usePrimary;
    public final String tuneKey;
    public final SeriesState data;
    /**
     * Evaluates the visibility conditions of tables and constants, and is stored on the
     * StageResult as extraM.
     */
    public final ValueSource filter;
    public final ArrayList entries;

    public TuneDialogCallback(TableViewerActivity activity, int requestId, LinkedRule table, boolean usePrimary,
                              String tuneKey, SeriesState data, ValueCache filter, ArrayList entries) {
        this.activity = activity;
        this.requestId = requestId;
        this.table = table;
        this.usePrimary = usePrimary;
        this.tuneKey = tuneKey;
        this.data = data;
        this.filter = filter;
        this.entries = entries;
    }

    /**
     * Expects one byte array per block: index 0 holds the primary axis, then one element per layer
     * in the order of the series' layers.
     */
    @Override
    public void deliver(ArrayList blockPayload) {
        int i;
        EditText[] editTexts;
        TextView clearTargetsLabel;
        Button applyButton;
        SeriesState seriesState;
        TableViewerActivity activity = this.activity;
        // Both checks must hold; otherwise the result belongs to an older request or another table
        // and is dropped with no change to the screen.
        if (this.requestId == activity.activeRequestId && this.table == activity.currentSpec) {
            // A null payload puts message 3670 in the status line and builds no dialog.
            if (blockPayload == null) {
                activity.statusText.setTextColor(-34190);
                activity.statusText.setText(TuneUtil.getStringOrFallback(activity, 3670));
                return;
            }
            activity.updateSubtitle();
            // dialogData carries the values the listeners read later; its generic slots hold the
            // write planner (extras), the series (extraI), the value source (extraM), the warnings
            // list (extraK), the decoded axis (extraJ) and the curve function (extraL).
            StageResult dialogData = new StageResult(0);
            dialogData.extraK = new ArrayList();
            dialogData.extras = activity.writePlanner;
            dialogData.extraI = this.data;
            dialogData.extraM = this.filter;
            dialogData.title = this.table.title;
            dialogData.summary = this.tuneKey;
            // usePrimary picks the x or the y axis's live channel as the mapping key, and later
            // picks title format 3672 or 3673.
            boolean bl = dialogData.linked = this.usePrimary;
            dialogData.tip = (bl ? this.table.xCondition : this.table.yCondition);
            SeriesState config = (SeriesState) dialogData.extraI;
            PacketField pf = config.primaryAxis;
            ArrayList blocks = config.layers;
            // Each cell is read at its index times the encoding's byte size, so with a two-byte
            // encoding cell 3 starts at offset 6; cellCount sets how many cells are read.
            byte[] rawPrimary = (byte[]) blockPayload.get(0);
            int cnt = TuneUtil.cellCount(pf);
            long[] xPoints = new long[cnt];
            for (int j = 0; j < cnt; ++j) {
                xPoints[j] = ConfigValues.readPackedValue(rawPrimary, ConfigValues.sizeOfDataType(pf.encoding) * j, pf.encoding);
            }
            dialogData.extraJ = xPoints;
            dialogData.steps = new ArrayList();
            int bIdx = 0;
            // Layer i reads payload element i + 1, so the payload must hold one more element than
            // there are layers, and steps keeps the layer order.
            while (bIdx < blocks.size()) {
                ArrayList<long[]> steps = dialogData.steps;
                PacketField bf = ((CellGrid) blocks.get(bIdx)).source;
                byte[] rawB = (byte[]) blockPayload.get(bIdx + 1);
                int cnt2 = TuneUtil.cellCount(bf);
                long[] yPoints = new long[cnt2];
                for (int j = 0; j < cnt2; ++j) {
                    yPoints[j] = ConfigValues.readPackedValue(rawB, ConfigValues.sizeOfDataType(bf.encoding) * j, bf.encoding);
                }
                steps.add(yPoints);
                ++bIdx;
            }
            PacketField xField = config.primaryAxis;
            boolean connected = TableViewerActivity.hasConnection();
            dialogData.extraL = new CurveFunction(activity, xField, 1.0, connected);
            dialogData.passed = UnitConverter.isConvertible(config.primaryAxis, TableViewerActivity.hasConnection());
            // hint decides whether the form is editable: a non-null text disables every cell,
            // hides the fill row and the clear-targets button, and is shown in red at the bottom.
            // When burning is allowed, the pages touched by this series decide whether a blocking
            // text is still produced.
            if (!BurnHelper.isBurnAllowed(activity, activity.ecuProfile, TuneMode.TUNE)) {
                dialogData.hint = BurnHelper.burnStatusText(activity, activity.ecuProfile, TuneMode.TUNE);
            } else {
                List<Integer> dirtyPages = new ArrayList<>(TornRespace.collectPageNumbers(config));
                dialogData.hint = TuneController.burnBlockedText(activity, activity.ecuProfile, dirtyPages);
            }
            // Warning 3699 is added only when TuneController2 is inactive and either a stored
            // signature exists or the activity reports a mismatch; it is shown with the other
            // warnings further down.
            if (!TuneController2.isActive() && (CacheState.qtSignature != null || CacheState.signatureMismatch(activity))) {
                ((ArrayList) dialogData.extraK).add(TuneUtil.getStringOrFallback(activity, 3699));
            }
            // statusContext bundles the activity, table, key, series, entries, raw payload and
            // dialogData, so the clear, show and status listeners all work on the same request.
            TuneStatusPanel statusContext = new TuneStatusPanel(0);
            statusContext.toast = this.activity;
            statusContext.host = this.table;
            statusContext.expectedId = this.tuneKey;
            statusContext.root = this.data;
            statusContext.container = this.entries;
            statusContext.rows = blockPayload;
            statusContext.ignoredViews = dialogData;
            SeriesState config2 = (SeriesState) dialogData.extraI;
            int cnt3 = ((long[]) dialogData.extraJ).length;
            double minVal = config2.minValue;
            ArrayList annotations = config2.annotations;
            ArrayList blocks2 = config2.layers;
            // The decimal count used for every formatted cell comes from the series' minimum
            // value.
            int decimals = PlusUpgrade.precisionLevel(minVal);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            int padding = TuneUtil.dpToPixels(activity.getResources(), 16.0f);
            layout.setPadding(padding, TuneUtil.dpToPixels(activity.getResources(), 8.0f), padding, TuneUtil.dpToPixels(activity.getResources(), 8.0f));
            layout.addView(LapStorage.createValueLabel(activity, TuneUtil.getStringOrFallback(activity, 3674), -6643546, 13));
            editTexts = new EditText[cnt3];
            // Columns are the screen width divided by 88dp in pixels, clamped to 4 through 8; on a
            // 1080 px screen at density 2.75, 88dp is 242 px and 1080 / 242 gives 4 by integer
            // division, so 4 columns.
            int gridCols = Math.max(4, Math.min(8, activity.getResources().getDisplayMetrics().widthPixels / TuneUtil.dpToPixels(activity.getResources(), 88.0f)));
            LinearLayout rowLayout = null;
            for (i = 0; i < cnt3; ++i) {
                // A new row starts at every multiple of gridCols, including i = 0, so rowLayout is
                // set before the first cell is added.
                if (i % gridCols == 0) {
                    rowLayout = new LinearLayout(activity);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.addView(rowLayout);
                }
                EditText et = new EditText(activity);
                et.setInputType(12290);
                // Each field shows the raw axis value run through the curve and rounded to the
                // chosen decimals; a field accepts input only when hint is null.
                double convertedValue = LapStorage.evaluateCurve(dialogData, ((long[]) dialogData.extraJ)[i]);
                String formattedValue = LapStorage.formatDecimal(convertedValue, decimals);
                et.setText(formattedValue);
                et.setTextColor(-1512723);
                et.setTextSize(15.0f);
                et.setSelectAllOnFocus(true);
                et.setGravity(Gravity.CENTER);
                et.setSingleLine(true);
                et.setEnabled(dialogData.hint == null);
                // Zero width with weight 1 makes the cells of a row share its width equally.
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                et.setLayoutParams(cellParams);
                rowLayout.addView(et);
                editTexts[i] = et;
            }
            // Pads the last row with weighted blank views so its cells keep the width of full
            // rows; 10 cells in 4 columns leave 2, so 2 spacers are added, and a full last row
            // gets none.
            i = cnt3 % gridCols;
            if (i != 0) {
                for (i = i; i < gridCols; ++i) {
                    View spacerView = new View(activity);
                    LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1.0f);
                    spacerView.setLayoutParams(spacerParams);
                    rowLayout.addView(spacerView);
                }
            }
            // summaryLabel, warningLabel, unitRow and extraMapRow start empty; the listeners built
            // below receive them and set their text.
            TextView summaryLabel = LapStorage.createValueLabel(activity, "", -6643546, 13);
            TextView warningLabel = LapStorage.createValueLabel(activity, "", -34190, 14);
            layout.addView(summaryLabel);
            layout.addView(warningLabel);
            LinearLayout fillRow = new LinearLayout(activity);
            fillRow.setOrientation(LinearLayout.HORIZONTAL);
            fillRow.setGravity(Gravity.CENTER_VERTICAL);
            String fillRangeText = TuneUtil.getStringOrFallback(activity, 3676) + "  " + TuneUtil.getStringOrFallback(activity, 3677);
            TextView fillLabel = LapStorage.createValueLabel(activity, fillRangeText, -6643546, 13);
            fillRow.addView(fillLabel);
            // The range fields start at the first and last cells' converted values, so the axis
            // must hold at least one cell.
            double firstValue = LapStorage.evaluateCurve(dialogData, ((long[]) dialogData.extraJ)[0]);
            EditText firstValueParams = LapStorage.createEditText(activity, LapStorage.formatDecimal(firstValue, decimals));
            EditText lastValueParams = LapStorage.createEditText(activity, LapStorage.formatDecimal(LapStorage.evaluateCurve(dialogData, ((long[]) dialogData.extraJ)[cnt3 - 1]), decimals));
            fillRow.addView(firstValueParams);
            TextView toLabel = LapStorage.createValueLabel(activity, TuneUtil.getStringOrFallback(activity, 3678), -6643546, 13);
            fillRow.addView(toLabel);
            fillRow.addView(lastValueParams);
            String fillButtonText = TuneUtil.getStringOrFallback(activity, 3679);
            Button fillButton = new Button(activity);
            fillButton.setText(fillButtonText);
            fillButton.setAllCaps(false);
            fillButton.setTextSize(15.0f);
            ForgeBaseActivity.enforceMinTouchSize(fillButton);
            fillRow.addView(fillButton);
            // The fill row is built either way because its fields feed the fill listener, but it
            // is added to the form only when editing is allowed.
            if (dialogData.hint == null) {
                layout.addView(fillRow);
            }
            RecordIndex recordIndex = (RecordIndex) dialogData.extras;
            String mappingKey = dialogData.tip;
            ValueSource valueSource = (ValueSource) dialogData.extraM;
            ArrayList tableMatches = new ArrayList<>();
            // Matching targets are gathered only when there is a primary axis and a mapping key
            // that is neither empty nor "None"; otherwise tableMatches stays empty.
            if (config2.primaryAxis != null && mappingKey != null && !mappingKey.isEmpty() && !"None".equals(mappingKey)) {
                // One seenTables set, along with the primary axis's cell count, is passed to every
                // addMatchingKey call in both loops.
                HashSet seenTables = new HashSet<>();
                int tableCellCount = TuneUtil.cellCount(config2.primaryAxis);
                List<LinkedRule> primaryTables = recordIndex.firstList;
                for (LinkedRule t : primaryTables) {
                    Boolean aVis = TuneUtil.evaluateCondition(t.enabled, valueSource);
                    Boolean bVis = TuneUtil.evaluateCondition(t.visibility, valueSource);
                    // Only an explicit false from either condition hides the entry
                    Boolean active = Boolean.FALSE.equals(aVis) || Boolean.FALSE.equals(bVis) ? Boolean.FALSE :
                            (aVis == null || bVis == null ? null : Boolean.TRUE);
                    if (!Boolean.FALSE.equals(active)) {
                        // A table can match through its x channel, its y channel or both, and each
                        // match passes that axis.
                        if (mappingKey.equals(t.xCondition)) {
                            TuneUtil.addMatchingKey(recordIndex, config2, tableMatches, seenTables,
                                    t.title, t.xChannel, tableCellCount);
                        }
                        if (mappingKey.equals(t.yCondition)) {
                            TuneUtil.addMatchingKey(recordIndex, config2, tableMatches, seenTables,
                                    t.title, t.yChannel, tableCellCount);
                        }
                    }
                }
                List<Profile> rawConstants = recordIndex.secondList;
                // Constants follow the same visibility rule as tables but match only through their
                // x condition and x channel.
                for (Profile rc : rawConstants) {
                    Boolean aVis = TuneUtil.evaluateCondition(rc.conditionA, valueSource);
                    Boolean bVis = TuneUtil.evaluateCondition(rc.conditionB, valueSource);
                    Boolean active = Boolean.FALSE.equals(aVis) || Boolean.FALSE.equals(bVis) ? Boolean.FALSE :
                            (aVis == null || bVis == null ? null : Boolean.TRUE);
                    if (!Boolean.FALSE.equals(active) && mappingKey.equals(rc.xCondition)) {
                        TuneUtil.addMatchingKey(recordIndex, config2, tableMatches, seenTables,
                                rc.name, rc.xChannel, tableCellCount);
                    }
                }
            }
            String clearButtonText = TuneUtil.getStringOrFallback(activity, 3680);
            Button clearTargetsButton = new Button(activity);
            clearTargetsButton.setText(clearButtonText);
            clearTargetsButton.setAllCaps(false);
            clearTargetsButton.setTextSize(15.0f);
            ForgeBaseActivity.enforceMinTouchSize(clearTargetsButton);
            // Like the fill row, the clear-targets button is added only when editing is allowed,
            // even if tableMatches is empty.
            if (dialogData.hint == null) {
                layout.addView(clearTargetsButton);
            }
            String keyHint = TuneUtil.getStringOrFallback(activity, 3684);
            TextView keyHintLabel = LapStorage.createValueLabel(activity, keyHint, -6643546, 13);
            layout.addView(keyHintLabel);
            // Warning 3685 appears when valuesInOrder rejects the decoded axis values for the
            // primary axis.
            if (!TuneUtil.valuesInOrder(config2.primaryAxis, (long[]) dialogData.extraJ)) {
                String warningText = TuneUtil.getStringOrFallback(activity, 3685);
                TextView reorderLabel = LapStorage.createValueLabel(activity, warningText, -1522086, 13);
                layout.addView(reorderLabel);
            }
            // Collects the curve names listed by all layers, skipping this curve's own title and
            // any repeat, in first-seen order.
            ArrayList mapNames = new ArrayList();
            for (Object layerObj : blocks2) {
                CellGrid layerInfo = (CellGrid) layerObj;
                ArrayList<String> entryList = layerInfo.children;
                for (String curve : entryList) {
                    if (!curve.equals(dialogData.title) && !mapNames.contains(curve)) {
                        mapNames.add(curve);
                    }
                }
            }
            if (!mapNames.isEmpty()) {
                String mapDrivenText = TuneUtil.formatText(activity, 3686, LapStorage.joinWithComma(mapNames));
                TextView drivenLabel = LapStorage.createValueLabel(activity, mapDrivenText, -1512723, 13);
                layout.addView(drivenLabel);
            }
            if (!annotations.isEmpty()) {
                String bindingText = TuneUtil.formatText(activity, 3687, LapStorage.joinWithComma(annotations));
                TextView bindingLabel = LapStorage.createValueLabel(activity, bindingText, -6643546, 13);
                layout.addView(bindingLabel);
            }
            for (Object blockObj : blocks2) {
                CellGrid blockInfo = (CellGrid) blockObj;
                // A layer's items are listed as a conflict only when the layer reports isFree and
                // has at least one item.
                if (blockInfo.isFree() && !blockInfo.items.isEmpty()) {
                    String conflictText = TuneUtil.formatText(activity, 3688, LapStorage.joinWithComma(blockInfo.items));
                    TextView conflictLabel = LapStorage.createValueLabel(activity, conflictText, -1522086, 13);
                    layout.addView(conflictLabel);
                }
            }
            // extraK holds at most the one signature warning added above; each entry gets its own
            // red row.
            ArrayList warnings2 = (ArrayList) dialogData.extraK;
            for (Object warningObj : warnings2) {
                String warningText = (String) warningObj;
                TextView warningLabel2 = LapStorage.createValueLabel(activity, warningText, -1522086, 13);
                layout.addView(warningLabel2);
            }
            String unitHeader = TuneUtil.getStringOrFallback(activity, 3689);
            TextView unitHeaderView = LapStorage.createValueLabel(activity, unitHeader, -6643546, 13);
            layout.addView(unitHeaderView);
            TextView unitRow = LapStorage.createValueLabel(activity, "", -1512723, 13);
            layout.addView(unitRow);
            TextView extraMapRow = LapStorage.createValueLabel(activity, "", -6643546, 14);
            layout.addView(extraMapRow);
            // When present, the hint is the last row of the form.
            String errorText = dialogData.hint;
            if (errorText != null) {
                TextView errorLabel = LapStorage.createValueLabel(activity, errorText, -1522086, 14);
                layout.addView(errorLabel);
            }
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(layout);
            boolean isPrimary = dialogData.linked;
            // The header is text 3672 or 3673 formatted with tuneKey, and it is then nested in
            // title text 3671 together with the curve title and the cell count.
            int typeId = isPrimary ? 3672 : 3673;
            String typeLabel = dialogData.summary;
            String header = TuneUtil.formatText(activity, typeId, typeLabel);
            String title = TuneUtil.formatText(activity, 3671, dialogData.title, header, cnt3);
            // Both buttons are created without listeners here; the dialog itself is passed to the
            // watcher, the status callback and the show listener.
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
                    .setPositiveButton(TuneUtil.getStringOrFallback(activity, 3705), null)
                    .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null).create();
            // sheetData is a single two-slot array shared by the encode task, the text watcher,
            // the status callback and the show listener, so a value one of them stores is seen by
            // the others.
            Object[] sheetData = new Object[2];
            seriesState = (SeriesState) dialogData.extraI;
            int decimals2 = decimals;
            TextView summaryLabel2 = summaryLabel;
            StageResult dialogData2 = dialogData;
            TableViewerActivity activity2 = activity;
            TextView warningLabel3 = warningLabel;
            TextView unitRowView = unitRow;
            int cnt4 = cnt3;
            // binEncodeTask gets every cell field, the series, dialogData and the summary, warning
            // and unit rows.
            BinEncodeTask binEncodeTask = new BinEncodeTask(sheetData, cnt4, editTexts, seriesState,
                    dialogData2, decimals2, summaryLabel2, activity2, warningLabel3, unitRowView);
            FieldWatcher fieldWatcher = new FieldWatcher(binEncodeTask, dialog, dialogData, statusContext, sheetData, extraMapRow, activity2);
            // One watcher is attached to every cell, so any edit runs the same code with the same
            // encode task.
            for (EditText et : editTexts) {
                et.addTextChangedListener(fieldWatcher);
            }
            applyButton = fillButton;
            TableViewerActivity activity3 = activity;
            // The fill button's listener receives both range fields, the shared warning label and
            // all cell fields.
            ValueSpreadClickListener applyListener = new ValueSpreadClickListener(firstValueParams, lastValueParams,
                    warningLabel3, activity3, cnt4, editTexts, decimals2);
            applyButton.setOnClickListener(applyListener);
            clearTargetsLabel = clearTargetsButton;
            StageResult dialogDataResult = dialogData;
            TableViewerActivity activity4 = activity3;
            int cntForClear = cnt4;
            // The clear-targets listener receives the matches found above and the status context
            // instead of the range fields.
            ValueSpreadClickListener clearTargetsListener = new ValueSpreadClickListener(tableMatches, warningLabel3,
                    activity4, cntForClear, statusContext, editTexts, decimals2);
            clearTargetsLabel.setOnClickListener(clearTargetsListener);
            // The main-looper handler is shared by the status callback and the dismiss listener,
            // which also gets that same callback.
            Handler handler = new Handler(Looper.getMainLooper());
            DeferredTask2 statusCallback = new DeferredTask2(dialog, dialogDataResult, statusContext,
                    sheetData, extraMapRow, activity4, handler);
            DialogShowListener showListener = new DialogShowListener(dialog, sheetData, dialogDataResult,
                    statusContext, binEncodeTask, statusCallback);
            // All listeners are set before show, so the show listener runs with every field
            // already wired.
            dialog.setOnShowListener(showListener);
            DismissListener dismissListener = new DismissListener(handler, statusCallback, 1);
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
        }
    }
}
