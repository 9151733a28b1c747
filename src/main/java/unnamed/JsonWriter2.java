/*
 * Serializes nested maps, lists, strings, booleans and numbers into compact JSON text appended to
 * one StringBuilder. toJson starts the recursion from a LinkedHashMap, so keys come out in
 * insertion order. appendValue dispatches on type and recurses into maps and lists, appendString
 * escapes text, and formatDouble produces the shortest decimal that parses back to the same
 * double. Non-finite doubles are written as the bare tokens NaN, Infinity and -Infinity.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class JsonWriter2 {
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Special values return early. Zero checks the sign bit because -0.0 == 0.0 compares true, so
     * both zeros reach that branch. The sign is stripped and re-added at the end so that rounding
     * works on a positive value.
     */
    public static String formatDouble(double d) {
        if (Double.isNaN(d)) {
            return "NaN";
        }
        if (Double.isInfinite(d)) {
            return d > 0.0d ? "Infinity" : "-Infinity";
        } else if (d == 0.0d) {
            return Double.doubleToRawLongBits(d) < 0 ? "-0.0" : "0.0";
        } else {
            boolean negative = d < 0.0d;
            double abs = Math.abs(d);
            // The BigDecimal holds the exact binary value, e.g. 0.1 becomes
            // 0.1000000000000000055511151231257827..., so each rounding below is measured against
            // the true value.
            BigDecimal exact = new BigDecimal(abs);
            String digits = null;
            int exponent = 0;
            // Find the shortest decimal that still parses back to the same double.
            for (int precision = 1; precision <= 17 && digits == null; precision++) {
                BigDecimal round = exact.round(new MathContext(precision, RoundingMode.HALF_EVEN));
                // One unit in the last kept digit: 123 rounded to one digit is 1E+2 with scale -2,
                // so the step is 100 and the neighbours tried are 200 and 0.
                BigDecimal ulp = BigDecimal.ONE.scaleByPowerOfTen(-round.scale());
                BigDecimal add = round.add(ulp);
                BigDecimal subtract = round.subtract(ulp);
                BigDecimal best = null;
                for (BigDecimal candidate : new BigDecimal[]{round, add, subtract}) {
                    // A candidate qualifies only if it is positive and parses back to exactly abs,
                    // so the zero neighbour is excluded by signum. Among qualifying candidates the
                    // one closest to the exact value wins. For 0.1 at precision 1 the rounded 0.1
                    // already parses back, so digits becomes "1".
                    if (candidate.signum() > 0 && Double.parseDouble(candidate.toString()) == abs && (best == null || candidate.subtract(exact).abs().compareTo(best.subtract(exact).abs()) < 0)) {
                        best = candidate;
                    }
                }
                if (best != null) {
                    String unscaledValue = best.unscaledValue().toString();
                    // Exponent counts the digits before the decimal point: 123 (unscaled "123",
                    // scale 0) gives 3, and 0.0001 (unscaled "1", scale 4) gives -3. It is taken
                    // before trailing zeros are trimmed, so trimming does not move the point.
                    exponent = unscaledValue.length() - best.scale();
                    int length = unscaledValue.length();
                    // Trailing zeros are dropped from the digit string, e.g. 1.20 (unscaled "120")
                    // keeps "12"; at least one digit always remains.
                    while (length > 1 && unscaledValue.charAt(length - 1) == '0') {
                        length--;
                    }
                    digits = unscaledValue.substring(0, length);
                }
            }
            // If no precision up to 17 produced a round-tripping candidate, the text of
            // Double.toString is used with the sign restored.
            if (digits == null) {
                StringBuilder sb = new StringBuilder();
                sb.append(negative ? "-" : "");
                sb.append(Double.toString(abs));
                return sb.toString();
            }
            StringBuilder sb2 = new StringBuilder(24);
            if (negative) {
                sb2.append('-');
            }
            int length2 = digits.length();
            // Plain notation covers exponents -3 through 16, i.e. values from 0.0001 up to just
            // below 1e16. Anything outside that range switches to scientific form, e.g. 0.00001
            // (exponent -4) or 1e20 (exponent 21).
            if (exponent > -4 && exponent <= 16) {
                // For a value below 1, zeros fill the gap after "0.", e.g. exponent -3 with digits
                // "1" yields 0.0001.
                if (exponent <= 0) {
                    sb2.append("0.");
                    for (int zero = 0; zero < -exponent; zero++) {
                        sb2.append('0');
                    }
                    sb2.append(digits);
                } else if (exponent >= length2) {
                    sb2.append(digits);
                    for (int zero = length2; zero < exponent; zero++) {
                        sb2.append('0');
                    }
                    sb2.append(".0");
                } else {
                    // The point falls inside the digits, e.g. 12.5 has digits "125" and exponent
                    // 2, giving 12.5.
                    sb2.append(digits, 0, exponent);
                    sb2.append('.');
                    sb2.append(digits, exponent, length2);
                }
            } else {
                // Scientific form keeps one leading digit, so the printed exponent is one less
                // than the digit-count exponent: 1e20 gives 1e+20.
                int scientificExponent = exponent - 1;
                sb2.append(digits.charAt(0));
                if (length2 > 1) {
                    sb2.append('.');
                    sb2.append(digits, 1, length2);
                }
                sb2.append('e');
                sb2.append(scientificExponent >= 0 ? '+' : '-');
                int absExponent = Math.abs(scientificExponent);
                // The exponent always shows a sign and at least two digits, e.g. 1e-05;
                // three-digit exponents such as 1e-300 print in full.
                if (absExponent < 10) {
                    sb2.append('0');
                }
                sb2.append(absExponent);
            }
            return sb2.toString();
        }
    }

    public static void appendString(StringBuilder sb, String str) {
        sb.append('\"');
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            switch (charAt) {
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case 12:
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                default:
                    if (charAt >= ' ' && charAt <= '~') {
                        sb.append(charAt);
                        break;
                    } else {
                        sb.append("\\u");
                        char[] hexDigits = HEX_DIGITS;
                        sb.append(hexDigits[(charAt >> 12) & 15]);
                        sb.append(hexDigits[(charAt >> 8) & 15]);
                        sb.append(hexDigits[(charAt >> 4) & 15]);
                        sb.append(hexDigits[charAt & 15]);
                        break;
                    }
            }
        }
        sb.append('\"');
    }

    public static String toJson(LinkedHashMap<String, Object> linkedHashMap) {
        // The 4096-character capacity only presizes the builder; longer output simply grows it.
        StringBuilder sb = new StringBuilder(4096);
        appendValue(sb, linkedHashMap);
        return sb.toString();
    }

    /**
     * Recursive dispatch in a fixed order: null, String, Boolean, Double, Float, other Number,
     * Map, List. Floats are widened first, so 0.1f prints as 0.10000000149011612 rather than 0.1.
     * Other Numbers such as Integer or Long use their own toString.
     */
    public static void appendValue(StringBuilder sb, Object obj) {
        if (obj == null) {
            sb.append("null");
        } else if (obj instanceof String) {
            appendString(sb, (String) obj);
        } else if (obj instanceof Boolean) {
            sb.append(((Boolean) obj).booleanValue() ? "true" : "false");
        } else if (obj instanceof Double) {
            sb.append(formatDouble(((Double) obj).doubleValue()));
        } else if (obj instanceof Float) {
            sb.append(formatDouble(((Float) obj).doubleValue()));
        } else if (obj instanceof Number) {
            sb.append(obj.toString());
        } else if (obj instanceof Map) {
            Map map = (Map) obj;
            sb.append('{');
            boolean first = true;
            // Map keys are cast to String, so a non-String key throws ClassCastException. Entries
            // appear in the map's iteration order with commas only between them, and an empty map
            // gives {}.
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                appendString(sb, (String) entry.getKey());
                sb.append(':');
                appendValue(sb, entry.getValue());
                first = false;
            }
            sb.append('}');
        } else if (obj instanceof List) {
            List list = (List) obj;
            sb.append('[');
            boolean firstItem = true;
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                if (!firstItem) {
                    sb.append(',');
                }
                appendValue(sb, iterator.next());
                firstItem = false;
            }
            sb.append(']');
        } else {
            // The exception names the offending class. Anything already appended to sb stays
            // there, so a caller that reuses the builder sees partial output.
            throw new IllegalArgumentException("IniJson: unsupported " + obj.getClass());
        }
    }
}
