/*
 * Provides static helpers for text table files. A line starting with "#" carries
 * whitespace-separated key=value metadata, and other lines hold comma-separated numeric rows.
 * readTable merges the metadata into the table's cache and turns the rows into 13 per-field
 * arrays, tracking the range of the first field. The map getters return "?" or NaN for missing
 * keys, and formatCoolant builds a display string from one of them. fileCache is keyed by absolute
 * path plus "|C" or "|F", and each method here locks on it before touching it.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class TableFiles {

    public static final LruCache2 fileCache = new LruCache2(64, 0.75f, true, 1);
    public static final EntryComparator fileLocks = new EntryComparator(17);

    /**
     * The "coolant" value goes through UnitConverter.fahrenheitToCelsius and then convertUnit with
     * kind 1 and the metric flag. A missing or unparseable value gives "?". The result is rounded
     * to a whole number before the unit label is appended.
     */
    public static String formatCoolant(Map<String, String> raw, boolean metric) {
        double celsius;

        double coolant = parseDoubleValue("coolant", raw);
        if (Double.isNaN(coolant)) {
            return "?";
        }
        celsius = UnitConverter.fahrenheitToCelsius(coolant, false);

        celsius = UnitConverter.convertUnit(1, metric, celsius);

        return Math.round(celsius) + UnitConverter.unitLabel(1, metric);
    }

    public static void clearCache() {
        LruCache2 cache = fileCache;
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * Both cached entries for the file, with the suffixes "|C" and "|F", are removed under one
     * lock.
     */
    public static void evictFile(File file) {
        LruCache2 cache = fileCache;
        synchronized (cache) {
            cache.remove(file.getAbsolutePath() + "|C");
            cache.remove(file.getAbsolutePath() + "|F");
        }
    }

    /**
     * Only the first line is read. An I/O error, an empty file or a first line without "#" gives
     * null. The reader is closed whenever it was opened.
     */
    public static LinkedHashMap<String, String> readHeaderMap(File file) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line = br.readLine();
            return parseHeaderLine(line);
        } catch (Throwable ignore) {
            return null;
        } finally {
            try {
                if (br != null) br.close();
            } catch (Throwable ignore) {}
        }
    }

    /**
     * A missing map, a missing key or unparseable text each give NaN, and surrounding spaces are
     * allowed.
     */
    public static double parseDoubleValue(String key, Map<String, String> raw) {
        String value = getValue(key, raw);
        if (value != null) {
            try {
                return Double.parseDouble(value.trim());
            } catch (Throwable ignore) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    /**
     * For example, "# a=1 b=x=2 c =3" gives {a=1, b=x=2}. "c" and "=3" are dropped because neither
     * has a key before "=". With duplicate keys the later value wins.
     */
    public static LinkedHashMap<String, String> parseHeaderLine(String line) {
        if (line == null || !line.startsWith("#")) {
            return null;
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        for (String token : line.substring(1).trim().split("\\s+")) {
            int eq = token.indexOf('=');
            if (eq > 0) {
                map.put(token.substring(0, eq), token.substring(eq + 1));
            }
        }
        return map;
    }

    /**
     * "#" lines merge metadata, and later keys overwrite earlier ones. Lines starting with "t,"
     * and blank lines are skipped. Other lines with at least two comma fields become a row of 13
     * floats. Missing or unparseable cells become NaN, fields past 13 are ignored, and rows whose
     * first cell is NaN are dropped. Closing the reader is left to the caller.
     */
    public static TableData readTable(FileReader fileReader) throws IOException {
        BufferedReader br = new BufferedReader(fileReader);
        TableData displaytable = new TableData();
        ArrayList<float[]> parsedRows = new ArrayList<float[]>();
        while (true) {
            String line = br.readLine();
            if (line == null) break;
            if (line.startsWith("#")) {
                LinkedHashMap<String, String> meta = parseHeaderLine(line);
                if (meta != null) {
                    displaytable.cache.putAll(meta);
                }
            } else if (!line.startsWith("t,") && !line.trim().isEmpty()) {
                String[] parts = line.split(",");
                if (parts.length >= 2) {
                    float[] row = new float[13];
                    for (int i = 0; i < 13; i++) {
                        float value = Float.NaN;
                        if (i < parts.length) {
                            try {
                                value = Float.parseFloat(parts[i].trim());
                            } catch (Throwable ignore) {}
                        }
                        row[i] = value;
                    }
                    if (!Float.isNaN(row[0])) {
                        parsedRows.add(row);
                    }
                }
            }
        }
        // values is indexed [field][row], and selectedIndex is set to the row count. For example,
        // rows "0,1" and "5,2,3" give values[0] = {0,5}, values[1] = {1,2}, values[2] = {NaN,3},
        // lowerBound 0 and upperBound 5.
        int columnCount = parsedRows.size();
        displaytable.selectedIndex = columnCount;
        displaytable.values = new float[13][columnCount];
        // With no rows both bounds are 0; otherwise they start at the float extremes so that the
        // first row sets both.
        displaytable.lowerBound = (columnCount > 0) ? Float.MAX_VALUE : 0.0f;
        displaytable.upperBound = (columnCount > 0) ? -3.4028235E38f : 0.0f;
        for (int column = 0; column < columnCount; column++) {
            float[] row = parsedRows.get(column);
            for (int value = 0; value < 13; value++) {
                displaytable.values[value][column] = row[value];
            }
            float indexValue = row[0];
            if (indexValue < displaytable.lowerBound) displaytable.lowerBound = indexValue;
            if (indexValue > displaytable.upperBound) displaytable.upperBound = indexValue;
        }
        return displaytable;
    }

    public static String getValueOrDefault(String key, Map<String, String> raw) {
        String value = getValue(key, raw);
        return value == null ? "?" : value;
    }

    public static String getValue(String key, Map<String, String> raw) {
        if (raw == null) {
            return null;
        }
        return raw.get(key);
    }
}
