package unnamed;

import android.widget.Toast;

import cc.mibevo.dashforge.DashActivity;

public abstract class Utils {
    /** (v - scale) * factor + offset. */
    public static double lerp(double v, double scale, double factor, double offset) {
        // scale is subtracted, not multiplied. Example: lerp(5, 2, 3, 1) = (5-2)*3+1 = 10.
        return (v - scale) * factor + offset;
    }

    /** Float twin of {@link #lerp}. */
    public static float lerpFloat(float v, float scale, float factor, float offset) {
        return (v - scale) * factor + offset;
    }

    /** NumUtils.offsetOf(reader) plus two ints. */
    public static int sumOffsets(int reader, int k, int val) { return NumUtils.offsetOf(reader) + k + val; }

    /** NumUtils.offsetOf(reader) plus three ints. */
    public static int sumOffsets4(int reader, int k, int val, int val2) { return NumUtils.offsetOf(reader) + k + val + val2; }

    /** Drops `n` chars off the front and `i` off the end. */
    public static String trimRange(int i, int n, String encoded) {
        // The end count comes first. Example: trimRange(2, 1, "abcdef") gives "bcd". If n + i
        // exceeds the length, it throws StringIndexOutOfBoundsException.
        return encoded.substring(n, encoded.length() - i);
    }

    /** text followed by id. */
    public static String concatIntAndString(int id, String text) { return new StringBuilder(text).append(id).toString(); }

    /** Builds "prefix + int + suffix". */
    public static String concatIntStrStr(int i, String s, String t) { return new StringBuilder(s).append(i).append(t).toString(); }

    public static String concatStrings(String a, String b) { return new StringBuilder(a).append(b).toString(); }

    /** 3-way string builder. */
    public static String concat3Strings(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }

    /** Appends i and s to sb and returns its text. */
    public static String appendIntAndTextTo(StringBuilder sb, int i, String s) {
        // sb is changed in place, so the caller's builder keeps the added text.
        sb.append(i);
        sb.append(s);
        return sb.toString();
    }

    /** Variant of {@link #appendIntAndTextTo}. */
    public static String appendTwoTo(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /** New builder holding a then b. */
    public static StringBuilder newBuilderPair(String a, String b) {
        // A null a or b is appended as "null".
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder newBuilderTriple(String a, String b, String c) {
        // Unlike newBuilderPair, a null a throws NullPointerException here.
        return new StringBuilder(a).append(b).append(c);
    }

    /** Resolves a string resource and shows it as a Toast. */
    public static void showToast(DashActivity activity, int i, DashActivity context, int n) {
        // The text is resolved against activity but shown on context. n is the Toast duration.
        Toast.makeText(context, TuneUtil.getStringOrFallback(activity, i), n).show();
    }

    /** Logs prefix followed by the throwable under tag. */
    public static void logWithError(String prefix, String tag, Throwable err) {
        // Logs err.toString(), which is the class name and message, not the stack trace.
        DiagnosticLog.log(tag, new StringBuilder(prefix).append(err).toString());
    }

    /** Appends i and text to sb, then logs it under tag. */
    public static void logAppendIntText(StringBuilder sb, int i, String text, String tag) {
        sb.append(i);
        sb.append(text);
        DiagnosticLog.log(tag, sb.toString());
    }

    /** Appends text to sb, then logs it under tag. */
    public static void logAppend(StringBuilder sb, String text, String tag) {
        sb.append(text);
        DiagnosticLog.log(tag, sb.toString());
    }

    /** Appends a and b to sb, then logs it under tag. */
    public static void logAppendTwo(StringBuilder sb, String a, String b, String tag) {
        sb.append(a);
        sb.append(b);
        DiagnosticLog.log(tag, sb.toString());
    }

    /** Appends the throwable's message to sb, then logs it under tag. */
    public static void logThrowable(Throwable err, StringBuilder sb, String tag) {
        // A null message is appended as "null".
        sb.append(err.getMessage());
        DiagnosticLog.log(tag, sb.toString());
    }
    public static void logAppendThrowable(Throwable err, StringBuilder sb, String tag) { logThrowable(err, sb, tag); }
    public static void logError(Throwable err, StringBuilder sb, String tag) { logThrowable(err, sb, tag); }
    public static void logError(String prefix, String tag, Throwable err) { logWithError(prefix, tag, err); }

    /** The text with this number from the text table, formatted with args, as TuneUtil gives it. */
    public static String formatText(android.content.Context context, int id, Object... args) {
        return TuneUtil.formatText(context, id, args);
    }

    /** The size of a length-delimited field: its tag, the length's varint, then the bytes. */
    public static int lengthDelimitedSize(int length, int byteCount, int tagSize) {
        return tagSize + CodedOutputStream.computeUInt32SizeNoTag(length) + byteCount;
    }

    /** total plus the size of one length-delimited field. */
    public static int addLengthDelimitedSize(int length, int byteCount, int tagSize, int total) {
        return total + lengthDelimitedSize(length, byteCount, tagSize);
    }

    /** Appends sep and note when note is not empty, and returns the builder's text. */
    public static String finishWith(StringBuilder builder, String sep, String note) {
        return note == null || note.isEmpty() ? builder.toString() : appendAndBuild(builder, sep, note);
    }

    public static String appendIntAndBuild(StringBuilder sb, int i, String s) { return appendIntAndTextTo(sb, i, s); }
    public static StringBuilder startBuilder(String a, String b, String c) { return newBuilderTriple(a, b, c); }
    public static String wrap(String a, String b, String c) { return concat3Strings(a, b, c); }
    public static String appendToString(StringBuilder builder, String first, String second) { return appendAndBuild(builder, first, second); }
    public static String join(String a, String b, String c) { return concat3Strings(a, b, c); }
    public static String trimTail(int i, int n, String encoded) { return trimRange(i, n, encoded); }
    public static StringBuilder concatToBuilder(String a, String b, String c) { return newBuilderTriple(a, b, c); }
    public static StringBuilder joinToBuilder(String a, String b) { return newBuilderPair(a, b); }
    public static void logAppendTail(StringBuilder sb, String text, String tag) { logAppend(sb, text, tag); }
    public static void logAppend(StringBuilder sb, String a, String b, String tag) { logAppendTwo(sb, a, b, tag); }

    /** Appends both strings to the builder and returns its text. */
    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
