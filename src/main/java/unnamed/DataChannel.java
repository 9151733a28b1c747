package unnamed;

public final class DataChannel {

    public double[] values;
    public Formula minFormulaParsed;
    public Formula maxFormulaParsed;
    public boolean minFormulaChecked;
    public boolean maxFormulaChecked;
    public String displayName;
    public boolean base;
    public String defaultNote;
    public String unit;
    public boolean is32bit;
    public String sweepXText;
    public boolean visible;
    public boolean enabled;
    public String shortLabel;
    public boolean selected;
    public boolean highlighted;
    public boolean editable;
    public Formula cachedFormula;
    public boolean cachedFormulaChecked;
    public String minFormula;
    public String maxFormula;
    public final String id;
    public final String label;
    public final int groupId;
    public final int bitOffset;
    public final double rawMin;
    public final double rawMax;
    public final boolean readOnly;
    public final boolean computed;
    public final int bitCount;
    public final int fileOffset;

    public DataChannel(String id, String label, int groupId, int bitOffset, double rawMin, double rawMax, boolean readOnly, boolean computed, int bitCount, int fileOffset) {
        this.id = id;
        this.label = label;
        this.groupId = groupId;
        this.bitOffset = bitOffset;
        this.rawMin = rawMin;
        this.rawMax = rawMax;
        this.readOnly = readOnly;
        this.computed = computed;
        this.bitCount = bitCount;
        this.fileOffset = fileOffset;
    }

    // With a min formula set, its result on the current values (parsed once and cached),
    // NaN when it can't be evaluated; otherwise the fixed value.
    public double resolveMin() {
        // Once a min formula is set, rawMin is never returned. A missing live snapshot, a null
        // parse or a NaN result all give NaN.
        if (this.minFormula != null) {
            ValueSnapshot snapshot = ValueSnapshot.capture(TuneUtil.liveData);
            if (snapshot != null) {
                // The formula is parsed only on the first call. A failed parse (null) is
                // remembered too, so it is not retried on later calls.
                if (!minFormulaChecked) {
                    String text = this.minFormula;
                    minFormulaParsed = text != null ? Formula.parse(text) : null;
                    minFormulaChecked = true;
                }
                Formula formula = minFormulaParsed;
                if (formula != null) {
                    double value = formula.evaluate(snapshot);
                    if (!Double.isNaN(value)) {
                        return value;
                    }
                }
            }
            return Double.NaN;
        }
        return rawMin;
    }
}
