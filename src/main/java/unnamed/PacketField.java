package unnamed;

import java.util.Locale;

public final class PacketField {
    public String  name;
    public double  minBound, maxBound;
    public int     encoding;
    public int     bitShift, bitHigh;
    public String[] enumLabels;
    public boolean reserved;

    /* scale and offset are each either a plain number or a formula over other
       values; offsetFirst == 1 adds the offset before scaling. */
    public boolean dynamic;
    public String  category;
    public int     offsetFirst;
    public String  scaleFormula;
    public double  scale;
    public String  offsetFormula;
    /* The translate (offset) formula as given, kept with the field's definition. */
    public String  offsetFormulaText;
    /* Decimal digits to show; -1 when not given. */
    public int     typeCode;
    public double  offset;
    /* Parsed forms of the scale/offset formulas, parsed once on first use
       (null after caching means the formula can't be evaluated). */
    public Expression offsetExpr, scaleExpr;
    public boolean scaleCached, offsetCached;
    public boolean optional;
    public double  tolerance;
    /* Byte offset of the raw value. */
    public int     byteOffset;

    /**
     * Refuses dynamic fields, a zero or non-finite scale and a non-finite display value, because
     * encodeWith would divide by the scale. If the report call returns, 0 is the result.
     */
    public final long encode(double disp) {
        if (dynamic || scale == 0 || Double.isNaN(scale) || Double.isInfinite(scale)
                || Double.isNaN(disp) || Double.isInfinite(disp)) {
            DatabaseMapper.throwIllegalArgument(Utils.appendTwoTo(new StringBuilder(), name,
                    " can't be encoded with a static scale"));
            return 0L;
        }
        return encodeWith(disp, scale, offset);
    }

    public final long encodeWith(double disp, double s, double off) {
        // Inverse of decodeWith. With disp 50, s 0.5 and off 10: offsetFirst 1 gives 50/0.5 - 10 =
        // 90; otherwise (50 - 10)/0.5 = 80.
        double raw = offsetFirst == 1 ? disp / s - off : (disp - off) / s;
        // Rounds first and then clamps, so an out-of-range value stops at the type's limit instead
        // of wrapping.
        return clampToType(toRaw(raw));
    }

    public final double decodeWith(double s, double off, long raw) {
        double value = ConfigValues.asDouble(encoding, raw);
        // Inverse of encodeWith: (90 + 10) * 0.5 and 80 * 0.5 + 10 both give 50.
        return offsetFirst == 1 ? (value + off) * s : value * s + off;
    }

    public final double evaluateScale(ValueSource vals) {
        if (scaleFormula == null) return scale;
        if (vals == null) return Double.NaN;
        // Parsed at most once. A failed parse leaves scaleExpr null with scaleCached set, so it is
        // not retried and every later call returns NaN.
        if (!scaleCached) {
            scaleExpr = Expression.parse(scaleFormula);
            scaleCached = true;
        }
        if (scaleExpr == null) return Double.NaN;
        double s = scaleExpr.evalNumber(vals);
        return Double.isNaN(s) ? Double.NaN : s;
    }

    public final double evaluateOffset(ValueSource vals) {
        if (offsetFormula == null) return offset;
        if (vals == null) return Double.NaN;
        if (!offsetCached) {
            offsetExpr = Expression.parse(offsetFormula);
            offsetCached = true;
        }
        if (offsetExpr == null) return Double.NaN;
        double o = offsetExpr.evalNumber(vals);
        return Double.isNaN(o) ? Double.NaN : o;
    }

    /** Whether every bound given as a formula evaluates to a number. */
    public final boolean boundsValid(ValueSource vals) {
        // Only bounds given as formulas are checked; a fixed minBound or maxBound always passes.
        if (minFormula != null && Double.isNaN(evaluateBound(false, vals))) return false;
        return maxFormula == null || !Double.isNaN(evaluateBound(true, vals));
    }
    /**
     * Encoding 6 is the float type; toRaw and clampToType both depend on this.
     */
    public final boolean isFloat()  { return encoding == 6; }
    /* Rounding slack allowed when comparing against the bounds. */
    private static final double DECODE_EPSILON = 1e-9;
    /**
     * Uses only the fixed scale and offset and ignores any formulas.
     */
    public final double decode(double raw) { return decodeWith(scale, offset, (long) raw); }
    public final int byteSize() { return ConfigValues.sizeOfDataType(encoding); }

    public String minFormula, maxFormula;

    /** Whether a display value lies within the bounds; a NaN bound is open. */
    public final boolean inRange(double display) {
        // With maxBound 100, a display of 100.0000000005 still passes because of DECODE_EPSILON.
        return !Double.isNaN(display)
                && (Double.isNaN(minBound) || display >= minBound - DECODE_EPSILON)
                && (Double.isNaN(maxBound) || display <= maxBound + DECODE_EPSILON);
    }

    public final double evaluateBound(boolean max, ValueSource vals) {
        final String formula = max ? maxFormula : minFormula;
        if (formula == null) return max ? maxBound : minBound;
        // Unlike scale and offset, a bound formula is parsed again on every call. A null vals
        // gives NaN.
        Expression bound = vals == null ? null : Expression.parse(formula);
        if (bound == null) return Double.NaN;
        return bound.evalNumber(vals);
    }

    /** Whether a kind-1 field's name marks it as a difference value
        (hysteresis, spread, delta, diff or tolerance). */
    public final boolean isDifference() {
        // Only kind 1 is checked. Locale.US keeps the case folding the same whatever the device
        // locale.
        if (kind == 1 && name != null) {
            String lower = name.toLowerCase(Locale.US);
            return lower.contains("hyst") || lower.contains("spread") || lower.contains("delta")
                    || lower.contains("diff") || lower.contains("tolerance");
        }
        return false;
    }

    /** Label for an enum index, or null when it is missing, empty or starts with "$". */
    public final String enumLabel(int index) {
        if (enumLabels != null && index >= 0 && index < enumLabels.length) {
            String label = enumLabels[index];
            if (label != null && label.length() > 0 && !label.startsWith("$")) return label;
        }
        return null;
    }

    public final boolean hasTolerance() { return optional || tolerance > 0.0; }

    /** Whether the value can be encoded with the fixed scale and offset alone. */
    public final boolean isStaticScale() {
        // Stricter than the check in encode, because here a formula for scale or offset also
        // disqualifies the field.
        return !dynamic && scaleFormula == null && offsetFormula == null
                && scale != 0.0 && !Double.isNaN(scale) && !Double.isInfinite(scale);
    }

    public int kind, unusedInt, reservedInt;
    public double reservedY, reservedZ;
    public boolean reservedFlag2, reservedFlag;
    public String unit, label;

    // --- bit-field helpers ---

    public final int mask() { return (1 << (bitHigh - bitShift + 1)) - 1; }

    /**
     * Returns -1 when the bytes are null or too short. A masked value narrower than 32 bits is
     * never negative, so -1 can't be confused with a real value.
     */
    public final int readRaw(byte[] s) {
        if (s == null || byteOffset < 0
                || byteOffset + ConfigValues.sizeOfDataType(encoding) > s.length) return -1;
        // A packed 0b11101 with bitShift 2 and bitHigh 4 yields 0b111 = 7.
        return (int)((ConfigValues.readPackedValue(s, byteOffset, encoding) >> bitShift) & mask());
    }

    /** A raw value's bytes, as the auto-tune write (TaskDispatcher.runTune) sends them. */
    public final byte[] encode(long raw) {
        return toBytes(raw);
    }

    /**
     * hasConfig selects the low byte first; otherwise the high byte comes first. For 0x1234 that
     * is {0x34, 0x12} versus {0x12, 0x34}.
     */
    public final byte[] toBytes(long raw) {
        switch (encoding) {
            case 0:
            case 1:
                return new byte[] { (byte)raw };
            case 4:
            case 5:
            case 6: /* 32-bit types */
                return TuneUtil.hasConfig
                        ? new byte[]{(byte)raw,(byte)(raw>>8),(byte)(raw>>16),(byte)(raw>>24)}
                        : new byte[]{(byte)(raw>>24),(byte)(raw>>16),(byte)(raw>>8),(byte)raw};
            default:
                return TuneUtil.hasConfig
                        ? new byte[]{(byte)raw,(byte)(raw>>8)}
                        : new byte[]{(byte)(raw>>8),(byte)raw};
        }
    }

    /**
     * Double.parseDouble accepts "NaN" and "Infinity", so they are rejected here as
     * NumberFormatException.
     */
    public static double parseFinite(String text) {
        final double value = Double.parseDouble(text);
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new NumberFormatException("not a finite number");
        }
        return value;
    }

    /**
     * Encodings 0 to 5 are unsigned and signed 8, 16 and 32 bits. For encoding 0, 300 becomes 255
     * and -5 becomes 0.
     */
    public final long clampToType(long val) {
        switch (encoding) {
            case 0: return Math.max(0, Math.min(255, val));
            case 1: return Math.max(-128, Math.min(127, val));
            case 2: return Math.max(0, Math.min(65535, val));
            case 3: return Math.max(-32768, Math.min(32767, val));
            case 4: return Math.max(0, Math.min(0xFFFFFFFFL, val));
            case 5: return Math.max(-2147483648L, Math.min(2147483647L, val));
            default:
                /* Float and any other encoding: the value passes only if it
                   fits the type, otherwise it is reported and 0 returned. */
                if (ConfigValues.fitsDataType(encoding, val)) {
                    return val;
                }
                DatabaseMapper.throwIllegalArgument(Utils.appendTwoTo(new StringBuilder(), name,
                        ": value outside what a 32-bit float holds"));
                return 0L;
        }
    }

    public final long toRaw(double disp) {
        // Stores the float's IEEE 754 bit pattern, so 1.0f becomes 0x3F800000. The mask keeps
        // negative floats from sign-extending.
        if (isFloat()) return ((long)Float.floatToIntBits((float)disp)) & 0xFFFFFFFFL;
        // Math.round rounds halves upward: 2.5 becomes 3 and -2.5 becomes -2.
        return Math.round(disp);
    }
}
