package unnamed;

import java.util.HashMap;

/**
 * Minimal read-only model of a tune settings XML file.
 *
 * <p>Models the constants (with their units), PC variables, settings, the signature, the firmware
 * info and the bibliography's tune comment and author; everything else is ignored.
 *
 * <p>Rather than pull in a real XML parser, the file is regex-scanned. Each
 * {@code <constant name=".." units="..">VALUE</constant>} tag yields its {@code name}, its inner
 * body and, from the attributes on either side of {@code name}, its {@code units}, so attribute
 * order does not matter.
 */
public final class SettingsProfile {

    /** True when the stream was rejected for exceeding the size limit. */
    public boolean sizeExceeded;

    /** Raw string value of every constant encountered, keyed by constant name. */
    public final HashMap constants = new HashMap();

    /** {@code signature="..."}, trimmed. */
    public String signature = "";

    /** {@code signature="..."} exactly as written, XML escapes kept. */
    public String rawSignature = "";

    /** {@code <versionInfo firmwareInfo="..."/>} (human build string), or "" when absent. */
    public String firmwareInfo = "";

    /** {@code <versionInfo fileFormat="..."/>} (the MSQ format version, "5.0" as TuneUtil.buildMsqXml writes it), or "" when absent. */
    public String formatVersion = "";

    /** The name of the root element ("msq" for a tune file), or "" when the text holds no element. */
    public String formatName = "";

    /** {@code <bibliography tuneComment="..."/>} (free-text tune title/notes), or "" when absent. */
    public String tuneComment = "";

    /** {@code <bibliography author="..."/>}, or "" when absent. */
    public String author = "";

    /** Insertion-ordered {@code <setting name=".." value=".."/>} entries (in-file order). */
    public final java.util.LinkedHashMap settings = new java.util.LinkedHashMap();

    /** Unescaped {@code units="..."} attribute per constant name (when present). */
    public final HashMap constantUnits = new HashMap();

    /** Insertion-ordered {@code <pcVariable name=".." offset="..">VALUE</pcVariable>} entries. */
    public final java.util.LinkedHashMap pcVariables = new java.util.LinkedHashMap();

    /**
     * Groups: 1 is the attributes before name=, 2 the name, 3 the attributes after it, 4 the body.
     * DOTALL lets a body span lines, and the lazy body stops at the first </constant> that
     * follows.
     */
    public static final java.util.regex.Pattern CONSTANT_PATTERN = java.util.regex.Pattern.compile(
            "<constant\\b([^>]*?)\\bname=\"([^\"]+)\"([^>]*)>(.*?)</constant>",
            java.util.regex.Pattern.DOTALL);
    /**
     * The leading \b keeps an attribute such as "xunits=" from matching.
     */
    public static final java.util.regex.Pattern UNITS_PATTERN = java.util.regex.Pattern.compile("\\bunits=\"([^\"]*)\"");
    /**
     * This has no tag anchor and no \b, so the first signature="..." attribute anywhere in the
     * text is taken, whatever tag it is on.
     */
    public static final java.util.regex.Pattern SIGNATURE_PATTERN = java.util.regex.Pattern.compile("signature=\"([^\"]+)\"");
    /** The {@code firmwareInfo="..."} attribute of {@code <versionInfo .../>} (the human build string). */
    public static final java.util.regex.Pattern FIRMWARE_PATTERN = java.util.regex.Pattern.compile("<versionInfo\\b[^>]*\\bfirmwareInfo=\"([^\"]*)\"");
    /** The {@code fileFormat="..."} attribute of {@code <versionInfo .../>}. */
    public static final java.util.regex.Pattern FILE_FORMAT_PATTERN = java.util.regex.Pattern.compile("<versionInfo\\b[^>]*\\bfileFormat=\"([^\"]*)\"");
    /** The first start tag; the XML declaration and comments start with '?' or '!' and are passed over. */
    public static final java.util.regex.Pattern ROOT_PATTERN = java.util.regex.Pattern.compile("<([A-Za-z_][\\w.:-]*)");
    /** The {@code tuneComment="..."} attribute of {@code <bibliography .../>} (free-text tune title). */
    public static final java.util.regex.Pattern TUNE_COMMENT_PATTERN = java.util.regex.Pattern.compile("<bibliography\\b[^>]*\\btuneComment=\"([^\"]*)\"");
    /** The {@code author="..."} attribute of {@code <bibliography .../>}. */
    public static final java.util.regex.Pattern AUTHOR_PATTERN = java.util.regex.Pattern.compile("<bibliography\\b[^>]*\\bauthor=\"([^\"]*)\"");
    /**
     * For example, "1, -2.5e3\n.5" gives 1, -2500 and 0.5. "5." and "+3" also match, and every
     * match is valid for Double.parseDouble.
     */
    public static final java.util.regex.Pattern NUMBER_PATTERN = java.util.regex.Pattern.compile(
            "[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][-+]?\\d+)?");
    /** Upper bound on file size; a larger stream is rejected. */
    private static final long MAX_BYTES = 8L * 1024 * 1024;

    /** {@code <pcVariable name=".." offset="..">VALUE</pcVariable>}. */
    public static final java.util.regex.Pattern PC_VARIABLE_PATTERN = java.util.regex.Pattern.compile(
            "<pcVariable\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*>(.*?)</pcVariable>",
            java.util.regex.Pattern.DOTALL);
    /** {@code <setting name=".." value=".."/>}. */
    public static final java.util.regex.Pattern SETTING_PATTERN = java.util.regex.Pattern.compile(
            "<setting\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?\\bvalue=\"([^\"]*)\"");

    /** Loads a settings file by path. If missing or unreadable a profile with no values is returned. */
    public static SettingsProfile fromFile(String path) {
        try {
            // fromStream closes this stream on every path.
            return fromStream(new java.io.FileInputStream(path));
        } catch (Throwable ignored) {
            return new SettingsProfile();
        }
    }

    /** Loads a settings file from a stream and closes it. If it will not decode a profile with no values is returned. */
    public static SettingsProfile fromStream(java.io.InputStream in) {
        if (in == null) {
            return new SettingsProfile();
        }
        try {
            byte[] data;
            try {
                data = FileUtil2.readAllBytes(in, MAX_BYTES);
            } catch (java.io.IOException tooBigOrIO) {
                // Oversized or unreadable: not a usable settings file.
                SettingsProfile r = new SettingsProfile();
                // Only an IOException whose message starts with "longer than" marks the profile
                // oversized. Any other read failure leaves sizeExceeded false.
                r.sizeExceeded = tooBigOrIO.getMessage() != null && tooBigOrIO.getMessage().startsWith("longer than");
                return r;
            }
            // ISO-8859-1 is a lossless byte-to-char map, so non-ASCII bytes survive instead of
            // being turned into U+FFFD replacement characters.
            return parse(new String(data, "ISO-8859-1"));
        } catch (Throwable unreadable) {
            return new SettingsProfile();
        } finally {
            try {
                // This runs on every path, including both early returns, so the caller never has
                // to close the stream.
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Parses settings XML text into a profile. */
    public static SettingsProfile parse(String text) {
        SettingsProfile p = new SettingsProfile();
        java.util.regex.Matcher sm = SIGNATURE_PATTERN.matcher(text);
        if (sm.find()) {
            // The signature and firmwareInfo are kept without unescaping, unlike tuneComment and
            // author.
            p.rawSignature = sm.group(1);
            p.signature = sm.group(1).trim();
        }
        java.util.regex.Matcher fm = FIRMWARE_PATTERN.matcher(text);
        if (fm.find()) {
            p.firmwareInfo = fm.group(1);
        }
        java.util.regex.Matcher ff = FILE_FORMAT_PATTERN.matcher(text);
        if (ff.find()) {
            p.formatVersion = ff.group(1).trim();
        }
        java.util.regex.Matcher rm = ROOT_PATTERN.matcher(text);
        if (rm.find()) {
            p.formatName = rm.group(1);
        }
        java.util.regex.Matcher tc = TUNE_COMMENT_PATTERN.matcher(text);
        if (tc.find()) {
            p.tuneComment = unescapeXml(tc.group(1));
        }
        java.util.regex.Matcher au = AUTHOR_PATTERN.matcher(text);
        if (au.find()) {
            p.author = unescapeXml(au.group(1));
        }
        // Constants are only scanned up to the last </constant>, so the regex does not run over
        // the rest of the file.
        java.util.regex.Matcher m = CONSTANT_PATTERN.matcher(text);
        int end = text.lastIndexOf("</constant>");
        // With no </constant> the region is empty and no constants are read. Otherwise the region
        // ends just after that tag (index + 11).
        m.region(0, end < 0 ? 0 : end + "</constant>".length());
        while (m.find()) {
            String name = m.group(2);
            String value = m.group(4).trim();
            // A repeated name overwrites the earlier value. Its earlier unit stays when the later
            // tag has no units=.
            p.constants.put(name, value);
            // units= can appear in the attribute groups on either side of name=.
            String attrs = m.group(1) + " " + m.group(3);
            java.util.regex.Matcher um = UNITS_PATTERN.matcher(attrs);
            if (um.find()) {
                String unit = unescapeXml(um.group(1));
                p.constantUnits.put(name, unit);
            }
        }
        java.util.regex.Matcher pm = PC_VARIABLE_PATTERN.matcher(text);
        while (pm.find()) {
            // Unescaping comes before quote stripping, so a body written as &quot;x&quot; also
            // loses its quotes.
            String body = unescapeXml(pm.group(2).trim());
            // Quoted bodies have their enclosing quotes stripped; others pass through unchanged.
            if (body.startsWith("\"") && body.endsWith("\"") && body.length() >= 2) {
                body = Utils.trimRange(1, 1, body);
            }
            // The first occurrence of a name wins.
            if (!p.pcVariables.containsKey(pm.group(1))) {
                p.pcVariables.put(pm.group(1), body);
            }
        }
        // <setting name=".." value=".."/> entries, in file order.
        java.util.regex.Matcher sm2 = SETTING_PATTERN.matcher(text);
        while (sm2.find()) {
            String name = sm2.group(1);
            String value = sm2.group(2);
            // A repeated name keeps its first position in iteration order but takes the last
            // value. Values are not unescaped.
            p.settings.put(name, value);
        }
        return p;
    }

    /** Reverses the XML entity escaping used in attribute/text values. null-safe; only scans when {@code &} exists. */

    public static String unescapeXml(String s) {
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        return s.replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'")
                .replace("&amp;", "&"); // last, so a literal &amp;lt; survives as &lt;
    }

    /**
     * The numeric tokens of a constant, in order ({@code null} if absent). Values are matched as
     * numbers rather than split on a delimiter, so comma- and newline-separated lists both work.
     */
    public final double[] getDoubles(String name) {
        String raw = (String) constants.get(name);
        if (raw == null) {
            return null;
        }
        java.util.regex.Matcher m = NUMBER_PATTERN.matcher(raw);
        java.util.ArrayList list = new java.util.ArrayList();
        while (m.find()) {
            // A constant with no numeric tokens yields an empty array, not null.
            list.add(Double.valueOf(Double.parseDouble(m.group())));
        }
        double[] out = new double[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((Double) list.get(i)).doubleValue();
        }
        return out;
    }

    /** First numeric token of a constant, or NaN. */
    public final double getDouble(String name) {
        String raw = (String) constants.get(name);
        if (raw == null) {
            return Double.NaN;
        }
        java.util.regex.Matcher m = NUMBER_PATTERN.matcher(raw);
        return m.find() ? Double.parseDouble(m.group()) : Double.NaN;
    }

    /**
     * The whole value of a string-type constant, unescaped and with its enclosing quotes stripped,
     * or {@code null} if absent. Unlike {@link #getDouble(String)} this keeps letters and internal
     * spaces intact.
     */
    public final String getString(String name) {
        String raw = (String) constants.get(name);
        if (raw == null) {
            return null;
        }
        String v = unescapeXml(raw.trim());
        // The length check stops a lone quote character from counting as both ends.
        if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
            v = Utils.trimRange(1, 1, v);
        }
        return v;
    }
}
