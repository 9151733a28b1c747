package unnamed;

public final class DataChannel {

    public double[] samples;       // lookup table (lut) of raw values
    public Expression minFormulaParsed;
    public Expression maxFormulaParsed;
    public boolean minFormulaChecked;
    public boolean maxFormulaChecked;
    public String defaultText;     // display name when it differs from name
    public boolean base;
    public String defaultNote;
    public String unit;
    public boolean is32bit;
    public String sweepXText;
    public boolean visible;
    public boolean enabled;
    public String shortName;       // standard log column name
    public boolean selected;
    public boolean highlighted;
    public boolean editable;
    public Expression cachedFormula;
    public boolean cachedFormulaChecked;
    public String formulaText;     // scale expression (sx), replaces minValue when set
    public String maxFormula;
    public String label;               // alias shown beside the name
    public boolean hidden;
    public boolean signed;             // an expression channel: description holds the expression
    public String description;
    public boolean hdFlag;             // hidden unless asked for
    public Expression conversion;      // description, parsed on first use
    public boolean inverted;           // conversion was parsed
    public boolean dirty;              // the offset is added before scaling
    public String displayFormat;       // offset expression (trx)
    public Expression fallbackFormula; // displayFormat, parsed on first use
    public boolean ready;              // fallbackFormula was parsed
    public final String name;
    public final String group;         // units
    public final int address;          // offset in the realtime block, -1 for none
    public final int length;           // data type code
    public final double minValue;      // scale
    public final double maxValue;      // offset
    public final boolean readable;     // a temperature, decoded as such
    public final boolean writable;     // a bit field, bits precision to width
    public final int precision;
    public final int width;

    public DataChannel(String name, String group, int address, int length, double minValue, double maxValue, boolean readable, boolean writable, int precision, int width) {
        this.name = name;
        this.group = group;
        this.address = address;
        this.length = length;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.readable = readable;
        this.writable = writable;
        this.precision = precision;
        this.width = width;
    }

    // The scale: with a scale formula set, its result on the current values (parsed once and
    // cached), NaN when it can't be evaluated; otherwise the fixed value.
    public double getValue() {
        // Once a scale formula is set, minValue is never returned. A missing live snapshot, a null
        // parse or a NaN result all give NaN.
        if (this.formulaText != null) {
            ValueCache snapshot = ValueCache.activeFor(TuneUtil.signature);
            if (snapshot != null) {
                // The formula is parsed only on the first call. A failed parse (null) is
                // remembered too, so it is not retried on later calls.
                if (!minFormulaChecked) {
                    String text = this.formulaText;
                    minFormulaParsed = text != null ? Expression.parse(text) : null;
                    minFormulaChecked = true;
                }
                Expression formula = minFormulaParsed;
                if (formula != null) {
                    double value = formula.evalNumber(snapshot);
                    if (!Double.isNaN(value)) {
                        return value;
                    }
                }
            }
            return Double.NaN;
        }
        return minValue;
    }
}
