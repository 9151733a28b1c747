/*
 * Turns the bin values typed for an axis into stored codes and previews what rewriting the axis
 * would do to the layers that use it. run parses each input field, converts it from display units
 * to the axis's physical units, checks the limits, then scales and encodes the value, nudging
 * integer codes by one step if needed, and requires the results to be strictly ascending. It shows
 * the values the codes really decode to and reports the first bin with a problem. When every bin
 * is valid and at least one code differs from the stored ones, it asks TuneUtil.rescaleChanges for
 * new layer contents and writes a per-layer summary of how far the cells shift. Only after that
 * summary is written does results receive the codes and the proposed layers.
 */
package unnamed;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/** Encodes the typed axis bin values and previews what the rescaling does to the layers on that axis. */
public final class BinEncodeTask implements Runnable {
    /**
     * Output slots: [0] gets the encoded long[] and [1] the list of proposed layer contents; both
     * are reset to null at the start of run, so a caller sees nulls whenever run stops early or
     * throws.
     */
    public final Object[] results;
    /**
     * Number of input fields read; run throws if it differs from the axis's cell count.
     */
    public final int binCount;
    public final EditText[] inputFields;
    /**
     * primaryAxis is the axis field; minValue is the divisor (it must be finite and positive) and
     * maxValue the offset used when scaling physical values to codes.
     */
    public final SeriesState scaleSpec;
    /**
     * Supplies the context run reads: extraJ the axis's current codes, extraL the display
     * conversion, extraM the value source for limits, extraI the series state holding the layers,
     * steps the current layer contents, and passed whether limits are enforced.
     */
    public final StageResult scaleState;
    /**
     * Decimal places for snapped values and limits; the step size in the same-as-previous message
     * gets one more place, capped at 3.
     */
    public final int decimals;
    public final TextView summaryView;
    public final Activity activity;
    public final TextView messageView;
    public final TextView detailView;

    public BinEncodeTask(Object[] results, int binCount, EditText[] inputFields,
                         SeriesState scaleSpec, StageResult scaleState, int decimals,
                         TextView summaryView, Activity activity,
                         TextView messageView, TextView detailView) {
        this.results = results;
        this.binCount = binCount;
        this.inputFields = inputFields;
        this.scaleSpec = scaleSpec;
        this.scaleState = scaleState;
        this.decimals = decimals;
        this.summaryView = summaryView;
        this.activity = activity;
        this.messageView = messageView;
        this.detailView = detailView;
    }

    @Override
    public void run() {
        // Cleared before anything else so an early return or an exception leaves no result from a
        // previous run.
        results[0] = null;
        results[1] = null;
        int n = binCount;
        double[] typed = new double[n];
        for (int i = 0; i < n; i++) {
            try {
                // A blank or unparseable field becomes NaN instead of ending the run, and is
                // reported below as NOT_A_NUMBER.
                typed[i] = PacketField.parseFinite(inputFields[i].getText().toString().trim());
            } catch (Throwable ex) {
                typed[i] = Double.NaN;
            }
        }
        long[] originalRaw = (long[]) scaleState.extraJ;
        CurveFunction axisDisp = (CurveFunction) scaleState.extraL;
        boolean wantLimits = scaleState.passed;
        ValueSource ctx = (ValueSource) scaleState.extraM;
        SeriesState c = scaleSpec;
        PacketField scale = c.primaryAxis;
        // minValue divides the physical value below, so a zero, negative or non-finite value stops
        // the run before any bin is encoded.
        if (scale == null || !TuneUtil.isFinite(c.minValue)
                || c.minValue <= 0 || !TuneUtil.isFinite(c.maxValue)) {
            ErrorLog.report("no scale to encode with");
            return;
        }
        // A length mismatch throws instead of being shown as a bin error.
        if (typed.length != TuneUtil.cellCount(scale)) {
            throw new IllegalArgumentException(typed.length
                    + " bins for an axis of " + TuneUtil.cellCount(scale));
        }
        if (wantLimits && !scale.boundsValid(ctx)) {
            ErrorLog.report("the axis's limits can't be worked out");
            return;
        }
        long[] encoded = new long[n];
        double[] snapped = new double[n];
        ValidationError[] problem = new ValidationError[n];
        double[] limit = new double[n];
        // Either bound may be NaN; every limit check below skips a NaN bound.
        double min = scale.evaluateBound(false, ctx);
        double max = scale.evaluateBound(true, ctx);
        for (int i = 0; i < n; i++) {
            snapped[i] = Double.NaN;
            double raw = typed[i];
            if (!TuneUtil.isFinite(raw)) {
                problem[i] = ValidationError.NOT_A_NUMBER;
                continue;
            }
            // Display units back to the axis's own units.
            double physical = UnitConverter.toRawUnits(
                    axisDisp.context, axisDisp.field, raw / axisDisp.divisor, axisDisp.prefersFahrenheit);
            if (!TuneUtil.isFinite(physical)) {
                problem[i] = ValidationError.NOT_A_NUMBER;
                continue;
            }
            // This check runs before encoding with a 1e-9 tolerance, so a value exactly at a limit
            // passes; the limit is stored in display units for the message.
            if (wantLimits && !Double.isNaN(min) && physical < min - 1.0e-9) {
                problem[i] = ValidationError.BELOW_MIN;
                limit[i] = axisDisp.toDisplay(min);
                continue;
            }
            if (wantLimits && !Double.isNaN(max) && physical > max + 1.0e-9) {
                problem[i] = ValidationError.ABOVE_MAX;
                limit[i] = axisDisp.toDisplay(max);
                continue;
            }
            // offsetFirst == 1 subtracts the offset after dividing, otherwise before. Example:
            // physical 3000, minValue 10, maxValue 100 gives 3000/10 - 100 = 200 in the first form
            // and (3000 - 100)/10 = 290 in the second.
            double scaled = scale.offsetFirst == 1 ? physical / c.minValue - c.maxValue
                    : (physical - c.maxValue) / c.minValue;
            if (!TuneUtil.isFinite(scaled)) {
                problem[i] = ValidationError.OUT_OF_TYPE;
                continue;
            }
            // fitsDataType rejects a code outside the range of the axis's encoding.
            long code = scale.toRaw(scaled);
            if (!ConfigValues.fitsDataType(scale.encoding, code)) {
                problem[i] = ValidationError.OUT_OF_TYPE;
                continue;
            }
            // A rounded integer code is moved one step back inside the limits.
            double seen = scale.decodeWith(c.minValue, c.maxValue, code);
            // Only integer encodings are nudged, and by one step at most; the result is still
            // checked again below for the type range and, with slack, for the limits.
            if (wantLimits && !scale.isFloat()) {
                if (!Double.isNaN(min) && seen < min - 1.0e-9) code += 1;
                else if (!Double.isNaN(max) && seen > max + 1.0e-9) code -= 1;
                seen = scale.decodeWith(c.minValue, c.maxValue, code);
            }
            // The nudge can push a code just past the encoding's range, so the type check is
            // repeated.
            if (!ConfigValues.fitsDataType(scale.encoding, code)) {
                problem[i] = ValidationError.OUT_OF_TYPE;
                continue;
            }
            encoded[i] = code;
            // snapped is the value the code really decodes to, in display units; the preview line
            // is built from it.
            snapped[i] = axisDisp.toDisplay(seen);
            // A float axis gets a tolerance relative to the size of its values.
            double slack = 1.0e-9;
            if (scale.isFloat()) {
                // Slack is one millionth of the largest magnitude among the decoded value times
                // the divisor, offset times divisor, both limits and 1. Example: limits 0 and 8000
                // with smaller other terms give 8000 × 1e-6 = 0.008.
                double valueScale = Math.max(1.0, Math.max(
                        Math.abs(ConfigValues.asDouble(scale.encoding, code)) * Math.abs(c.minValue),
                        Math.abs(c.maxValue * c.minValue)));
                if (!Double.isNaN(min)) valueScale = Math.max(valueScale, Math.abs(min));
                if (!Double.isNaN(max)) valueScale = Math.max(valueScale, Math.abs(max));
                slack = valueScale * 1.0e-6;
            }
            // Integer encodings keep the strict 1e-9 tolerance here.
            if (wantLimits && !Double.isNaN(min) && seen < min - slack) {
                problem[i] = ValidationError.BELOW_MIN;
                limit[i] = axisDisp.toDisplay(min);
            } else if (wantLimits && !Double.isNaN(max) && seen > max + slack) {
                problem[i] = ValidationError.ABOVE_MAX;
                limit[i] = axisDisp.toDisplay(max);
            }
        }
        // Breakpoints must be strictly ascending.
        for (int i = 1; i < n; i++) {
            // Pairs with an invalid bin are skipped, so ordering is not compared across a bad bin,
            // and only the later bin of a bad pair is flagged.
            if (problem[i] != null || problem[i - 1] != null) continue;
            double before = ConfigValues.asDouble(scale.encoding, encoded[i - 1]);
            double here = ConfigValues.asDouble(scale.encoding, encoded[i]);
            if (here == before) problem[i] = ValidationError.SAME_AS_PREVIOUS;
            else if (here < before) problem[i] = ValidationError.NOT_ASCENDING;
        }
        // Whether any valid bin changes its stored code.
        boolean colliding = false;
        // Without original codes of the same length nothing counts as changed, so the run ends at
        // message 3712 below without any rescaling.
        if (originalRaw != null && originalRaw.length == n) {
            for (int i = 0; i < n; i++) {
                if (problem[i] == null && encoded[i] != originalRaw[i]) colliding = true;
            }
        }
        StringBuilder back = new StringBuilder();
        boolean moved = false;
        for (int i = 0; i < n; i++) {
            if (back.length() > 0) back.append(" · ");
            back.append(Double.isNaN(snapped[i]) ? "…" : LapStorage.formatDecimal(snapped[i], decimals));
            // moved is set when any decoded value differs from the typed one by more than 1e-9; if
            // none does, the summary line is blanked instead of showing the preview.
            if (!Double.isNaN(snapped[i]) && Math.abs(snapped[i] - typed[i]) > 1.0e-9) moved = true;
        }
        Activity a = activity;
        LapStorage.setOptionalText(summaryView, moved ? TuneUtil.formatText(a,
                3675, back.toString()) : "", 0xFF9AA0A6);
        // Report the first bin with a problem.
        int firstError = -1;
        // Only the lowest-index problem is reported; messages number bins from 1.
        for (int i = 0; i < n; i++) if (problem[i] != null) { firstError = i; break; }
        TextView msg = messageView;
        TextView extra = detailView;
        if (firstError >= 0) {
            String text;
            switch (problem[firstError]) {
                case NOT_A_NUMBER:
                    text = TuneUtil.formatText(a, 3706, firstError + 1);
                    break;
                case BELOW_MIN:
                    text = TuneUtil.formatText(a, 3707,
                            firstError + 1, LapStorage.formatDecimal(limit[firstError], decimals));
                    break;
                case ABOVE_MAX:
                    text = TuneUtil.formatText(a, 3708,
                            firstError + 1, LapStorage.formatDecimal(limit[firstError], decimals));
                    break;
                case OUT_OF_TYPE:
                    text = TuneUtil.formatText(a, 3709, firstError + 1);
                    break;
                case NOT_ASCENDING:
                    // Passes the 1-based numbers of this bin and of the previous one.
                    text = TuneUtil.formatText(a, 3710, firstError + 1, firstError);
                    break;
                // SAME_AS_PREVIOUS is the only other value assigned above; the message gives the
                // display size of one code step here, found by decoding this code and code + 1
                // with the series state's own axis.
                default:
                    SeriesState cd = (SeriesState) scaleState.extraI;
                    CurveFunction sd = (CurveFunction) scaleState.extraL;
                    PacketField ca = cd.primaryAxis;
                    double touching = sd.toDisplay(ca.decodeWith(cd.minValue, cd.maxValue, encoded[firstError] + 1));
                    double here = sd.toDisplay(ca.decodeWith(cd.minValue, cd.maxValue, encoded[firstError]));
                    text = TuneUtil.formatText(a, 3711,
                            firstError + 1, firstError,
                            LapStorage.formatDecimal(Math.abs(touching - here), Math.min(3, decimals + 1)));
            }
            LapStorage.setOptionalText(msg, text, 0xFFFF7A72);
            // Clears the detail area so no earlier layer summary stays beside the error.
            LapStorage.setOptionalText(extra, "", 0);
            return;
        }
        if (!colliding) {
            LapStorage.setOptionalText(msg, TuneUtil.getStringOrFallback(a,
                    3712), 0xFF9AA0A6);
            LapStorage.setOptionalText(extra, "", 0);
            return;
        }
        LapStorage.setOptionalText(msg, "", 0);
        java.util.ArrayList<long[]> proposed;
        try {
            // The axis's old codes, the new codes and the current layer contents go in; one entry
            // per layer comes back, possibly null, and a RuntimeException's message is shown in
            // place of a summary.
            proposed = TuneUtil.rescaleChanges(scaleSpec,
                    (long[]) scaleState.extraJ, encoded, scaleState.steps);
        } catch (RuntimeException ex) {
            LapStorage.setOptionalText(msg, TuneUtil.formatText(a,
                    3726, ex.getMessage()), 0xFFFF7A72);
            LapStorage.setOptionalText(extra, "", 0);
            return;
        }
        // Per layer: the largest change the rescaling makes to a cell, how many cells move beyond
        // the tolerance for their kind of value, and how many fall outside the new axis.
        StringBuilder note = new StringBuilder();
        SeriesState cube = (SeriesState) scaleState.extraI;
        PacketField series = cube.primaryAxis;
        java.util.List<CellGrid> allGrids = cube.layers;
        // If the old axis codes are out of order, every layer is skipped and the detail note ends
        // up empty.
        boolean monotone = TuneUtil.valuesInOrder(series, (long[]) scaleState.extraJ);
        for (int li = 0; li < allGrids.size(); li++) {
            CellGrid layer = allGrids.get(li);
            if (!layer.isFree()) continue;
            long[] moving = proposed.get(li);
            if (moving == null || !monotone) continue;
            PacketField field = layer.source;
            double som = field.evaluateScale(ctx);
            double som2 = field.evaluateOffset(ctx);
            long[] before = (long[]) scaleState.steps.get(li);
            long[] after = moving;
            int speeds = layer.rows;
            // speeds is the number of cells along the axis: rows, or columns for a tiled layer not
            // stored row-major; oldX and newX are indexed with it.
            if (layer.tiled && !layer.rowMajor) speeds = layer.cols;
            int groups = layer.count();
            double[] oldX = TuneUtil.toDoubles(series, originalRaw);
            double[] newX = TuneUtil.toDoubles(series, encoded);
            // A non-finite or zero scale leaves codes unscaled, with codeScale 1 and raw codes
            // reported.
            boolean noScale = !TuneUtil.isFinite(som) || som == 0;
            double codeScale = noScale ? 1 : Math.abs(som);
            double range = 0;
            // range is the spread of a float layer's current values and feeds its default
            // tolerance; it stays 0 for integer layers.
            if (field.isFloat()) {
                double lo2 = Double.POSITIVE_INFINITY, hi2 = Double.NEGATIVE_INFINITY;
                for (long code : before) {
                    double physics = ConfigValues.asDouble(field.encoding, code);
                    lo2 = Math.min(lo2, physics);
                    hi2 = Math.max(hi2, physics);
                }
                range = hi2 > lo2 ? hi2 - lo2 : 0;
            }
            double worstError = 0;
            int overlapped = 0, outside = 0;
            double[] newCol = new double[speeds];
            for (int i = 0; i < groups; i++) {
                for (int s = 0; s < speeds; s++) {
                    newCol[s] = ConfigValues.asDouble(field.encoding, after[layer.index(i, s)]);
                }
                for (int s = 0; s < speeds; s++) {
                    // An old breakpoint beyond the new axis ends cannot be interpolated, so it is
                    // only counted as outside.
                    if (oldX[s] < newX[0] || oldX[s] > newX[speeds - 1]) { outside++; continue; }
                    long code = before[layer.index(i, s)];
                    double kept = ConfigValues.asDouble(field.encoding, code);
                    // Reads the new layer at the old breakpoint; its distance from the old cell,
                    // times the scale, is how far that cell's value shifts.
                    double folded = TuneUtil.interpolate(newX, newCol, oldX[s]);
                    double lost = Math.abs(folded - kept) * codeScale;
                    if (lost > worstError) worstError = lost;
                    // Physical value of the old cell for the type tolerances; offsetFirst chooses
                    // whether the offset is added before or after scaling.
                    double shown = noScale ? kept
                            : field.offsetFirst == 1 ? (kept + som2) * som : kept * som + som2;
                    double loss;
                    if (field.isFloat()) {
                        // Default tolerance: 0.5% of a float layer's physical range, at least
                        // 1e-6, or two codes' worth for an integer layer. Example: range 100 and
                        // scale 0.1 give 100 × 0.1 × 0.005 = 0.05.
                        loss = Math.max(range * codeScale * 0.005, 1.0e-6);
                    } else {
                        loss = codeScale * 2;
                    }
                    TuneType ft = layer.owner;
                    // AFR replaces it with 2% of the value unless the value is 0, SPARK with 0.1
                    // above magnitude 2 and 0.007 otherwise, and FUEL with a flat 0.5.
                    switch (ft != null ? ft : TuneType.OTHER) {
                        case AFR:
                            if (shown != 0) loss = 0.02 * Math.abs(shown);
                            break;
                        case SPARK:
                            loss = Math.abs(shown) > 2 ? 0.1 : 0.007; break;
                        case FUEL: loss = 0.5; break;
                        default: break;
                    }
                    if (lost > loss + 1.0e-9) overlapped++;
                }
            }
            // The layer's first child is the name used in its messages.
            String family = (String) layer.children.get(0);
            if (note.length() > 0) note.append('\n');
            // A layer with no shift and no cell outside gets a single line.
            if (worstError == 0 && outside == 0) {
                note.append(TuneUtil.formatText(a, 3690, family));
                continue;
            }
            // The worst shift uses the scale's precision, capped at 3 places; unscaled values get
            // 0 places and a unit string.
            String worst = LapStorage.formatDecimal(worstError,
                    Math.min(3, noScale ? 0 : PlusUpgrade.precisionLevel(som)))
                    + (noScale ? " " + TuneUtil.getStringOrFallback(a,
                            3693) : "");
            long[] middleSource = (long[]) scaleState.steps.get(li);
            note.append(TuneUtil.formatPlural(a, 3691,
                    overlapped, overlapped, family, worst,
                    TuneUtil.getStringOrFallback(a, switch (layer.owner != null
                            ? layer.owner : TuneType.OTHER) {
                        case AFR -> 3694;
                        case FUEL -> 3697;
                        // For SPARK the text depends on whether the middle stored cell, decoded,
                        // exceeds magnitude 2, the same threshold as the tolerance above.
                        case SPARK -> Math.abs(middleSource.length == 0 ? 0
                                        : layer.source.decodeWith(som, som2,
                                                middleSource[middleSource.length / 2])) > 2
                                ? 3695
                                : 3696;
                        default -> 3698;
                    })));
            if (outside > 0) {
                note.append('\n');
                note.append(TuneUtil.formatPlural(a,
                        3692, outside, outside, family));
            }
        }
        LapStorage.setOptionalText(extra, note.toString(), 0xFFE8EAED);
        // The results are set only here, after the detail note is shown.
        results[0] = encoded;
        results[1] = proposed;
    }
}
