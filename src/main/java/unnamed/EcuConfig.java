package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One profile's settings, read from its JSON description. Missing or
 * unparseable values fall back to defaults.
 */
public final class EcuConfig {

    public String profileName;

    /** "canpass" unless the description says otherwise. */
    public String dialect;

    /** "big" or "little". */
    public String endian;

    public int pageCount;

    /** ochBlockSize, parsed; 0 when unparseable. */
    public int blockSize;

    public String getCommand;

    /** One size per page; may be shorter than {@link #pageCount}, or empty. */
    public int[] pageSizes;

    public String[] pageIdentifiers;

    public String[] pageReadCommands;

    public String[] pageValueWriteCommands;

    public String[] burnCommands;

    /** Source of a page's identity byte for {@link #isMs1Dialect() ms1} profiles. */
    public String[] pageActivateCommands;

    /** Empty unless the description declares a family, e.g. "rusefi". */
    public String family;
    /** The first signature the description lists, or empty. */
    public String signature = "";

    /** blockingFactor, parsed; 0 when unparseable. */
    public int blockingFactor;

    public int constantCount;

    public int tableCount;

    public int channelCount;

    /**
     * Builds a config from one description. Every key is read with an opt default, so an absent
     * key never throws.
     */
    public static EcuConfig fromJson(String profileName, JSONObject e) {
        EcuConfig c = new EcuConfig();
        c.endian = "big";
        c.pageActivateCommands = new String[0];
        c.family = "";
        c.profileName = profileName;
        c.dialect     = e.optString("dialect", "canpass");
        c.endian      = e.optString("endian", "big");
        c.pageCount   = e.optInt("nPages", 0);

        // ochBlockSize may be a JSON number or a string. " 64 " parses to 64; "0x40" or "" gives
        // 0.
        String blockSize = e.optString("ochBlockSize", "0");
        int parsedBlockSize;
        try {
            parsedBlockSize = Integer.parseInt(blockSize.trim());
        } catch (Throwable ignored) {
            parsedBlockSize = 0;
        }
        c.blockSize = parsedBlockSize;
        c.getCommand = e.optString("ochGetCommand", "");

        // Non-numeric entries become 0, and pageSize reports those as 0.
        JSONArray sizes = e.optJSONArray("pageSizes");
        int[] sizeArr;
        if (sizes == null) {
            sizeArr = new int[0];
        } else {
            sizeArr = new int[sizes.length()];
            for (int i = 0; i < sizes.length(); i++) {
                sizeArr[i] = sizes.optInt(i, 0);
            }
        }
        c.pageSizes = sizeArr;

        // Absent arrays become empty. Indexing past their end throws, and pageCode catches that.
        c.pageIdentifiers      = toStringArray(e.optJSONArray("pageIdentifier"));
        c.pageReadCommands     = toStringArray(e.optJSONArray("pageReadCommand"));
        c.pageValueWriteCommands = toStringArray(e.optJSONArray("pageValueWrite"));
        c.burnCommands         = toStringArray(e.optJSONArray("burnCommand"));
        c.pageActivateCommands = toStringArray(e.optJSONArray("pageActivate"));

        // versionInfo, queryCommand and crc32CheckCommand are read but not kept.
        e.optString("versionInfo", "");
        c.family = e.optString("family", "");
        JSONArray signatures = e.optJSONArray("signatures");
        c.signature = signatures == null ? "" : signatures.optString(0, "");
        e.optString("queryCommand", "");
        toStringArray(e.optJSONArray("crc32CheckCommand"));

        String bf = e.optString("blockingFactor", "0");
        int parsedBf;
        try {
            parsedBf = Integer.parseInt(bf.trim());
        } catch (Throwable ignored) {
            parsedBf = 0;
        }
        c.blockingFactor = parsedBf;

        // Without a counts object, all three counts keep their default of 0.
        JSONObject counts = e.optJSONObject("counts");
        if (counts != null) {
            c.constantCount = counts.optInt("constants", 0);
            c.tableCount    = counts.optInt("tables", 0);
            c.channelCount  = counts.optInt("channels", 0);
        }

        return c;
    }

    public static String[] toStringArray(JSONArray a) {
        if (a == null) {
            return new String[0];
        }
        String[] result = new String[a.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = a.optString(i, "");
        }
        return result;
    }

    /**
     * The test ignores case. Any value other than "little" means big-endian.
     */
    public final boolean isLittleEndian() {
        return "little".equalsIgnoreCase(endian);
    }

    /**
     * Unlike isLittleEndian, this test is case-sensitive.
     */
    public final boolean isMs1Dialect() {
        return "ms1".equals(dialect);
    }

    public final boolean isRusefi() {
        return "rusefi".equals(family);
    }

    /** A little-endian definition of another family than rusEFI, as TuneUtil.hasConfigNotRusefi. */
    public final boolean isSpeeduino() {
        return isLittleEndian() && !isRusefi();
    }

    /**
     * The identity byte of a 1-based page. For {@code ms1} profiles it is the
     * escape (octal or hex) or single character after the first character of
     * the page's {@code pageActivate} command; otherwise it is the last
     * {@code xNN} in the page's {@code pageIdentifier}. Returns {@code -1}
     * when there is no usable value or any lookup fails.
     */
    public static int pageCode(EcuConfig c, int page) {
        if (c != null && c.isMs1Dialect()) {
            try {
                // page is 1-based. Page 0 or a page past the array throws, which yields -1.
                String command = c.pageActivateCommands[page - 1];
                if (command.length() >= 2) {
                    String code = command.substring(1);
                    // code is the command minus its first character. For example, "\012" gives 10
                    // and "\x1F" gives 31. Three octal digits allow values up to 511.
                    Matcher octal = Pattern.compile("^\\\\([0-7]{1,3})$").matcher(code);
                    if (octal.find()) {
                        return Integer.parseInt(octal.group(1), 8);
                    }
                    Matcher hex = Pattern.compile("^\\\\x([0-9a-fA-F]{2})$").matcher(code);
                    if (hex.find()) {
                        return Integer.parseInt(hex.group(1), 16);
                    }
                    // Any other single character gives its low eight bits, e.g. "A" gives 65.
                    if (code.length() == 1) {
                        return code.charAt(0) & 0xff;
                    }
                }
            } catch (Throwable ignored) {
            }
            return -1;
        }
        // A null c also reaches here. The dereference throws and the catch returns -1.
        try {
            String id = c.pageIdentifiers[page - 1];
            Matcher m = HEX_PATTERN.matcher(id);
            // Each match overwrites last, so "x00x04" yields 4. No match leaves -1.
            int last = -1;
            while (m.find()) {
                last = Integer.parseInt(m.group(1), 16);
            }
            return last;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    public static final Pattern HEX_PATTERN =
            Pattern.compile("x([0-9a-fA-F]{2})");

    /** Size of a 1-based page; 0 when {@code c} is null, {@code page} is out
     *  of range, or the entry is not positive. */
    public static int pageSize(EcuConfig c, int page) {
        // Pages are 1-based. pageSizes may be shorter than pageCount, and pages past its end
        // report 0.
        if (c == null || c.pageSizes == null
                || page < 1 || page > c.pageSizes.length) {
            return 0;
        }
        int size = c.pageSizes[page - 1];
        return size > 0 ? size : 0;
    }
}
