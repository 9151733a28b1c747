/*
 * parseIni makes one pass over the lines. A preprocessor object and the set of #set names decide
 * which lines count. #define fills a symbol table that later option lists expand. Each [section]
 * header selects the handler that reads the key = value lines after it. Handlers append to JSON
 * arrays and objects held in locals, while current and groupItems track the open table, curve,
 * menu or dialog. A line that throws becomes a transcript note instead of ending the pass. After
 * the loop the header is completed and each collection is serialized under its file name.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The INI compiler: turns an ECU definition's text into the JSON files that the loaders read,
 * "hdr.json" (the header EcuConfig reads), "cons.json", "tables.json", "curves.json",
 * "groups.json", "och.json", "menu.json", "dlog.json" and "help.json", plus a transcript of the
 * lines it skipped. Also reads the lookup tables of ".inc" files.
 */
public abstract class JsonParser {

    /** A signature line of [MegaTune] or [TunerStudio]; group 1 is the signature. */
    public static final Pattern SIGNATURE_LINE_PATTERN =
            Pattern.compile("\\s*signature\\s*=\\s*\"([^\"]*)\"");
    /** A constant of [Constants]; group 1 is its name, group 2 its class. */
    public static final Pattern CONSTANT_LINE =
            Pattern.compile("\\s*(\\w+)\\s*=\\s*(scalar|bits|array|string)\\s*,");
    /** A preprocessor line; group 1 is the directive, group 2 its condition. */
    public static final Pattern DIRECTIVE =
            Pattern.compile("\\s*#\\s*(if|elif|else|endif)\\b\\s*([^;]*)");
    /**
     * A section header such as "[Constants]". Group 1 is the name, and anything after the closing
     * bracket is ignored.
     */
    public static final Pattern SECTION = Pattern.compile("\\s*\\[([^\\]]+)\\].*");
    /** A lookup through an include file: table(channel, "file.inc"). */
    public static final Pattern INCLUDE =
            Pattern.compile("table\\s*\\(\\s*(\\w+)\\s*,\\s*\"([^\"]+)\"\\s*\\)");
    /** An output channel that is only a lookup, plus or minus a constant. */
    public static final Pattern LOOKUP =
            Pattern.compile("\\s*table\\s*\\(\\s*(\\w+)\\s*,\\s*\"([^\"]+)\"\\s*\\)\\s*(?:([-+])\\s*([0-9.]+))?\\s*");
    /**
     * A plain identifier, the only operand that evaluateCondition can decide.
     */
    public static final Pattern NAME = Pattern.compile("[A-Za-z_]\\w*");

    /**
     * Compiles a definition. primary is the name its bundle is filed under, secondary the output
     * file name to JSON text, tertiary the transcript lines. files maps include names to texts.
     */
    public static CrankingSettingsHolder parseIni(String text, String iniName, Map files) throws JSONException {
        TaggedCallback preprocessor = new TaggedCallback();
        HashSet settings = new HashSet();
        // Symbol lists from #define, kept in the order they were defined for the "syms" of
        // cons.json.
        LinkedHashMap<String, List<String>> syms = new LinkedHashMap<>();
        ArrayList notes = new ArrayList();
        JSONObject hdr = new JSONObject();
        JSONArray signatures = new JSONArray();
        JSONArray cons = new JSONArray(), tables = new JSONArray(), curves = new JSONArray();
        JSONArray groups = new JSONArray(), channels = new JSONArray(), menus = new JSONArray();
        JSONObject labels = new JSONObject(), help = new JSONObject();
        HashMap<String, JSONObject> channelByName = new HashMap<>();
        // For each page, the end of its last constant, which is where a "lastOffset" constant on
        // that page starts. ochEnd does the same job for raw output channels.
        HashMap<Integer, Integer> pageEnds = new HashMap<>();
        int ochEnd = 0;
        int page = 0;
        String section = "";
        JSONObject current = null;   // the table, curve, dialog or menu being filled
        JSONArray groupItems = null; // the items of the open groupMenu
        // Lines are split at CRLF, CR or LF alike, so line numbers in the notes match whichever
        // line endings the file uses.
        String[] lines = text.split("\r\n|\r|\n");
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            // A line is dropped when evaluateLine answers true for it or allTrue answers false.
            // Both see the raw line, before its comment is stripped, together with the current
            // settings.
            if (preprocessor.evaluateLine(line, settings) || !preprocessor.allTrue()) {
                continue;
            }
            line = stripComment(line).trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                // Handles the directives that reach this point: "#set name" and "#unset name"
                // change the settings that later conditions test, and "#define name = a, b" stores
                // a list. Any other "#" line is ignored.
                if (line.startsWith("#")) {
                    String[] words = line.substring(1).trim().split("\\s+", 2);
                    if (words[0].equals("set") && words.length > 1) {
                        settings.add(words[1].trim());
                    } else if (words[0].equals("unset") && words.length > 1) {
                        settings.remove(words[1].trim());
                    } else if (words[0].equals("define") && words.length > 1 && words[1].contains("=")) {
                        int eq = words[1].indexOf('=');
                        // The list is expanded as it is stored, so a define can include an earlier
                        // one through "$name". After #define a = "X", "Y", the line #define b =
                        // $a, "Z" stores [X, Y, Z].
                        syms.put(words[1].substring(0, eq).trim(), expand(split(words[1].substring(eq + 1)), syms));
                    }
                    continue;
                }
                Matcher sectionMatcher = SECTION.matcher(line);
                if (sectionMatcher.matches()) {
                    section = sectionMatcher.group(1).trim();
                    // Open tables, menus and dialogs end with their section, so lines in a later
                    // section can't add to them.
                    current = null;
                    groupItems = null;
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                // The value's comma-separated parts. Quoted parts keep their quotes until unquote
                // is applied.
                ArrayList<String> args = split(value);
                String first = args.isEmpty() ? "" : args.get(0);
                if (section.equals("MegaTune") || section.equals("TunerStudio")) {
                    // Each signature is stored once, in the order first seen.
                    if (key.equals("signature") && !contains(signatures, unquote(first))) {
                        signatures.put(unquote(first));
                    } else if (key.equals("queryCommand") || key.equals("versionInfo")) {
                        hdr.put(key, command(first));
                    }
                } else if (section.equals("Constants")) {
                    if (key.equals("endianness")) {
                        hdr.put("endian", first.toLowerCase(Locale.US));
                    } else if (key.equals("nPages")) {
                        hdr.put("nPages", Integer.parseInt(first));
                    } else if (key.equals("blockingFactor")) {
                        hdr.put(key, first);
                    } else if (key.equals("pageSize")) {
                        JSONArray sizes = new JSONArray();
                        for (String size : args) sizes.put(Integer.parseInt(size));
                        hdr.put("pageSizes", sizes);
                    } else if (key.equals("pageIdentifier") || key.equals("pageReadCommand")
                            || key.equals("pageValueWrite") || key.equals("burnCommand")
                            || key.equals("pageActivate") || key.equals("crc32CheckCommand")) {
                        JSONArray commands = new JSONArray();
                        for (String command : args) commands.put(command(command));
                        hdr.put(key, commands);
                    } else if (key.equals("page")) {
                        // The constants that follow belong to this page until the next page line.
                        page = Integer.parseInt(first);
                    } else if (CONSTANT_LINE.matcher(line).lookingAt()) {
                        // A page with no constants yet starts at offset 0 for lastOffset.
                        Integer end = pageEnds.get(page);
                        JSONObject field = constant(key, args, end == null ? 0 : end, page, syms);
                        if (field == null) {
                            notes.add("line " + (n + 1) + ": " + key + " skipped (a string constant)");
                        } else {
                            cons.put(field);
                            // The page end moves to the offset plus the element size times the
                            // element count. The count is the product of the shape for an array
                            // and 1 otherwise. String constants, for which constant returns null,
                            // leave the page end unchanged.
                            pageEnds.put(page, field.getInt("o") + ConfigValues.sizeOfDataType(ConfigValues.parseDataTypeCode(field.getString("t")))
                                    * (int) ("array".equals(field.getString("c")) ? ConfigValues.parseDimensionProduct(field.getString("sh")) : 1));
                        }
                    }
                } else if (section.equals("OutputChannels")) {
                    if (key.equals("ochGetCommand")) {
                        hdr.put(key, command(first));
                    } else if (key.equals("ochBlockSize")) {
                        hdr.put(key, first);
                    } else if (first.startsWith("{")) {
                        JSONObject channel = new JSONObject().put("n", key);
                        String expr = inner(first);
                        Matcher lookup = LOOKUP.matcher(expr);
                        // Only a lookup on a channel already read from a raw offset is compiled
                        // into a table. Anything else, including a lookup on another computed
                        // channel, keeps its formula under "expr".
                        JSONObject source = lookup.matches() ? channelByName.get(lookup.group(1)) : null;
                        if (source != null && source.has("off")) {
                            // a table lookup on a raw channel reads the raw value as the table's index
                            String file = lookup.group(2);
                            // An include file is looked up under its lowercased name first, then
                            // under the name as written.
                            Object inc = files.containsKey(file.toLowerCase(Locale.US))
                                    ? files.get(file.toLowerCase(Locale.US)) : files.get(file);
                            List values = inc == null ? null : parseNumbers((String) inc);
                            if (values == null) {
                                notes.add("line " + (n + 1) + ": " + key + " skipped (" + file + " missing or unreadable)");
                                // An unreadable include drops the whole channel, not only its
                                // lookup.
                                continue;
                            }
                            channel.put("cls", "scalar").put("off", source.getInt("off"))
                                    .put("type", source.getString("type")).put("lut", new JSONArray(values));
                            if (lookup.group(3) != null) {
                                double shift = Double.parseDouble(lookup.group(4));
                                // For example, { table(coolantRaw, "thermfactor.inc") - 40 } takes
                                // the offset and type from coolantRaw and stores trans -40.0.
                                channel.put("trans", "-".equals(lookup.group(3)) ? -shift : shift);
                            }
                        } else {
                            channel.put("expr", expr);
                        }
                        if (args.size() > 1) channel.put("units", unquote(args.get(1)));
                        channels.put(channel);
                        channelByName.put(key, channel);
                    } else if (first.equals("scalar") || first.equals("bits")) {
                        // A "lastOffset" channel starts where the previous scalar or bits channel
                        // ended. Computed channels don't move that point.
                        int off = "lastOffset".equals(args.get(2)) ? ochEnd : Integer.parseInt(args.get(2));
                        JSONObject channel = new JSONObject().put("n", key).put("cls", first)
                                .put("type", args.get(1)).put("off", off);
                        if (first.equals("bits")) {
                            channel.put("bits", bitRange(args.get(3)));
                        } else {
                            if (args.size() > 3) channel.put("units", unquote(args.get(3)));
                            // Scale and translate may each be a number or a {formula}. They are
                            // stored under scale or sx, and under trans or trx.
                            if (args.size() > 4) number(channel, "scale", "sx", args.get(4));
                            if (args.size() > 5) number(channel, "trans", "trx", args.get(5));
                        }
                        ochEnd = off + ConfigValues.sizeOfDataType(ConfigValues.parseDataTypeCode(args.get(1)));
                        channels.put(channel);
                        channelByName.put(key, channel);
                    }
                } else if (section.equals("TableEditor") || section.equals("CurveEditor")) {
                    if (key.equals("table") || key.equals("curve")) {
                        // A table line carries its title as the third part, a curve line as the
                        // second.
                        current = new JSONObject().put("id", first)
                                .put("t", unquote(args.get(key.equals("table") ? 2 : 1)));
                        (key.equals("table") ? tables : curves).put(current);
                    } else if (current != null && (key.equals("xBins") || key.equals("yBins") || key.equals("zBins"))) {
                        String axis = key.substring(0, 1);
                        // Only the first xBins, yBins or zBins line of a table or curve is kept.
                        // Its optional second part is stored under the axis letter plus "c", as in
                        // "xc".
                        if (!current.has(axis)) {
                            current.put(axis, first);
                            if (args.size() > 1) current.put(axis + "c", args.get(1));
                        }
                    } else if (current != null && key.equals("columnLabel")) {
                        current.put("xl", unquote(first));
                        if (args.size() > 1) current.put("yl", unquote(args.get(1)));
                    }
                } else if (section.equals("Menu")) {
                    if (key.equals("menu")) {
                        // A menu line opens a new top-level menu and closes any open group.
                        current = new JSONObject().put("t", label(first)).put("items", new JSONArray());
                        menus.put(current);
                        groupItems = null;
                    } else if (current != null && key.equals("groupMenu")) {
                        groupItems = new JSONArray();
                        current.getJSONArray("items").put(new JSONObject().put("g", label(first)).put("items", groupItems));
                    } else if (current != null && (key.equals("subMenu") || key.equals("groupChildMenu"))) {
                        // A groupChildMenu goes into the items of the last groupMenu while that
                        // group is open. A subMenu always goes into the menu's own items and
                        // closes the group, so a groupChildMenu after it also lands at the top
                        // level.
                        JSONArray items = key.equals("groupChildMenu") && groupItems != null
                                ? groupItems : current.getJSONArray("items");
                        if (key.equals("subMenu")) groupItems = null;
                        items.put(first.equals("std_separator") ? new JSONObject().put("sep", 1) : menuItem(args));
                    }
                } else if (section.startsWith("UserDefined")) {
                    if (key.equals("dialog")) {
                        // A dialog's "r" is its name and "t" its title, which is the name when no
                        // title is given. "v" holds its panels and "f" its fields.
                        current = new JSONObject().put("r", first)
                                .put("t", args.size() > 1 ? unquote(args.get(1)) : first)
                                .put("v", new JSONArray()).put("f", new JSONArray());
                        groups.put(current);
                    } else if (current != null && key.equals("panel")) {
                        current.getJSONArray("v").put(first);
                    } else if (current != null && (key.equals("field") || key.equals("displayOnlyField"))) {
                        JSONObject entry = new JSONObject().put("l", unquote(first));
                        // A second part that names a constant binds the field to it under "c".
                        // With no second part, or a {formula} in its place, the field is a plain
                        // label marked "h". For "Idle speed", idleRpm, {warm} the result is l
                        // "Idle speed", c idleRpm, en "warm".
                        if (args.size() > 1 && !args.get(1).startsWith("{")) {
                            entry.put("c", args.get(1));
                        } else {
                            entry.put("h", 1);
                        }
                        if (key.equals("displayOnlyField")) entry.put("ro", 1);
                        // The enable and visible formulas come after the constant when there is
                        // one, and straight after the label otherwise.
                        int at = entry.has("c") ? 2 : 1;
                        if (args.size() > at) entry.put("en", inner(args.get(at)));
                        if (args.size() > at + 1) entry.put("vi", inner(args.get(at + 1)));
                        current.getJSONArray("f").put(entry);
                    }
                } else if (section.equals("SettingContextHelp")) {
                    help.put(key, unquote(first));
                } else if (section.equals("Datalog")) {
                    if (key.equals("entry") && args.size() > 1) {
                        // Only entry lines that have a label part are kept, mapping the channel
                        // name to that label.
                        labels.put(first, unquote(args.get(1)));
                    }
                }
            } catch (Throwable t) {
                // Any failure on a line, such as a missing part or a number that won't parse, is
                // noted with the line's number and text, and the pass goes on with the next line.
                notes.add("line " + (n + 1) + ": skipped (" + t.getMessage() + "): " + line);
            }
        }
        hdr.put("signatures", signatures);
        // When nPages is never given, it is the number of pageSize values.
        if (!hdr.has("nPages") && hdr.has("pageSizes")) {
            hdr.put("nPages", hdr.getJSONArray("pageSizes").length());
        }
        String firstSignature = signatures.optString(0, "");
        // A definition that activates pages but names no page identifiers is marked with the "ms1"
        // dialect.
        if (hdr.has("pageActivate") && !hdr.has("pageIdentifier")) {
            hdr.put("dialect", "ms1");
        }
        // The family comes from the first signature only, matched without regard to case.
        if (firstSignature.toLowerCase(Locale.US).contains("rusefi")) {
            hdr.put("family", "rusefi");
        }
        hdr.put("counts", new JSONObject().put("constants", cons.length())
                .put("tables", tables.length()).put("channels", channels.length()));
        JSONObject symbols = new JSONObject();
        for (Map.Entry<String, List<String>> sym : syms.entrySet()) {
            symbols.put(sym.getKey(), new JSONArray(sym.getValue()));
        }
        LinkedHashMap outputs = new LinkedHashMap();
        outputs.put("hdr.json", hdr.toString());
        outputs.put("cons.json", new JSONObject().put("cons", cons).put("syms", symbols).toString());
        outputs.put("tables.json", new JSONObject().put("tables", tables).toString());
        outputs.put("curves.json", new JSONObject().put("curves", curves).toString());
        outputs.put("groups.json", new JSONObject().put("groups", groups).toString());
        outputs.put("och.json", new JSONObject().put("channels", channels).toString());
        outputs.put("menu.json", new JSONObject().put("menu", menus).toString());
        outputs.put("dlog.json", new JSONObject().put("labels", labels).toString());
        outputs.put("help.json", new JSONObject().put("help", help).toString());
        // The bundle name drops ".ini" in any case and turns each run of characters other than
        // letters and digits into "_". It is cut to 40 characters and becomes "ini" when nothing
        // is left, so "My ECU v2.ini" becomes "My_ECU_v2".
        String name = iniName == null ? "" : iniName.replaceAll("(?i)\\.ini$", "").replaceAll("[^A-Za-z0-9]+", "_");
        if (name.length() > 40) name = name.substring(0, 40);
        return new CrankingSettingsHolder(name.isEmpty() ? "ini" : name, outputs, notes, 23);
    }

    /** One [Constants] line as cons.json holds it; null for a string constant. */
    public static JSONObject constant(String name, List<String> given, int lastEnd, int page,
                                      Map<String, List<String>> syms) throws JSONException {
        ArrayList<String> args = new ArrayList<>(given);
        // When the third part has a bracket after its first character, the bracketed text becomes
        // a new fourth part and the parts after it move along one place.
        int bracket = args.get(2).indexOf('[');
        if (bracket > 0) {
            // an offset written against its bit range or shape, as in "85[0:1]"
            args.add(3, args.get(2).substring(bracket));
            args.set(2, args.get(2).substring(0, bracket).trim());
        }
        String cls = args.get(0);
        // A string constant produces no field, which parseIni records as a skipped line.
        if (cls.equals("string")) {
            return null;
        }
        // An unknown type throws, and parseIni turns the exception into a note.
        if (ConfigValues.parseDataTypeCode(args.get(1)) == -1) {
            throw new IllegalArgumentException("unknown type " + args.get(1));
        }
        JSONObject field = new JSONObject().put("n", name).put("c", cls).put("t", args.get(1)).put("pg", page)
                .put("o", "lastOffset".equals(args.get(2)) ? lastEnd : Integer.parseInt(args.get(2)));
        if (cls.equals("bits")) {
            field.put("b", bitRange(args.get(3)));
            // The options start at the fifth part and may include "$name" references to #define
            // lists.
            List<String> options = expand(args.subList(4, args.size()), syms);
            if (!options.isEmpty()) {
                field.put("l", new JSONArray(options)).put("lp", 1);
            }
            return field;
        }
        int at = 3;
        if (cls.equals("array")) {
            // Brackets and spaces are removed from the shape, so "[ 16x16]" becomes "16x16", and
            // the units move to the fifth part.
            field.put("sh", args.get(3).replaceAll("[\\[\\]\\s]", ""));
            at = 4;
        }
        String units = args.size() > at ? unquote(args.get(at)) : "";
        // "°C", "degC" and "C" alike, whatever the degree sign was decoded as
        String degrees = units.replaceAll("[^A-Za-z]", "").replaceFirst("^deg", "");
        // "u" marks the quantity: 1 for temperature, 2 for pressure. "um" records the unit it was
        // written in: 1 for C or kPa, 0 for F or psi.
        if (degrees.equalsIgnoreCase("C") || degrees.equalsIgnoreCase("F")) {
            field.put("u", 1).put("um", degrees.equalsIgnoreCase("C") ? 1 : 0);
        } else if (units.equalsIgnoreCase("kPa") || units.equalsIgnoreCase("psi")) {
            field.put("u", 2).put("um", units.equalsIgnoreCase("kPa") ? 1 : 0);
        }
        // "cp" flags a constant whose scale or translate is a {formula}. A translate formula is
        // written under both ux and trx.
        boolean computed = false;
        if (args.size() > at + 1) computed |= number(field, "s", "sx", args.get(at + 1));
        if (args.size() > at + 2 && number(field, "tr", "ux", args.get(at + 2))) {
            field.put("trx", field.getString("ux"));
            computed = true;
        }
        if (computed) field.put("cp", 1);
        // Worked order for scalar, U08, 3, "%", 0.5, 0, 0, 100, 1: units "%", s 0.5, tr 0.0, lo
        // 0.0, hi 100.0 and d 1.
        if (args.size() > at + 3) number(field, "lo", "lox", args.get(at + 3));
        if (args.size() > at + 4) number(field, "hi", "hix", args.get(at + 4));
        // The digits are read as a double and then truncated, so "1.9" gives 1.
        if (args.size() > at + 5) field.put("d", (int) Double.parseDouble(args.get(at + 5)));
        return field;
    }

    /** Puts a number under numberKey, or a {formula} under formulaKey; true for a formula. */
    public static boolean number(JSONObject object, String numberKey, String formulaKey, String token) throws JSONException {
        if (token.startsWith("{")) {
            object.put(formulaKey, inner(token));
            return true;
        }
        // An empty part, as between two adjacent commas, leaves the key unset.
        if (!token.isEmpty()) {
            object.put(numberKey, Double.parseDouble(token));
        }
        return false;
    }

    /** "[2:5]" as [2, 5]; "[3]" as [3, 3]; a "+1" label offset as in "[4:7+1]" is left out. */
    public static JSONArray bitRange(String token) {
        String[] ends = token.replace("[", "").replace("]", "").split(":");
        int low = Integer.parseInt(ends[0].trim());
        // A missing number, as in "[]", makes parseInt throw NumberFormatException, which parseIni
        // records as a note.
        return new JSONArray().put(low).put(ends.length > 1 ? Integer.parseInt(ends[1].split("\\+")[0].trim()) : low);
    }

    /** A subMenu or groupChildMenu line: name, "label", [help number], {enable}, {visible}. */
    public static JSONObject menuItem(List<String> args) throws JSONException {
        JSONObject item = new JSONObject().put("r", args.get(0));
        if (args.size() > 1) item.put("t", label(args.get(1)));
        ArrayList conditions = new ArrayList();
        // Only {formula} parts count, so a help number between the label and the formulas is
        // passed over. The first formula becomes "en" and the second "vi".
        for (int i = 2; i < args.size(); i++) {
            if (args.get(i).startsWith("{")) conditions.add(inner(args.get(i)));
        }
        if (conditions.size() > 0) item.put("en", conditions.get(0));
        if (conditions.size() > 1) item.put("vi", conditions.get(1));
        return item;
    }

    /** A menu label without its "&" keyboard marks. */
    public static String label(String token) {
        return unquote(token).replace("&", "");
    }

    /** Quoted labels as they are, "$name" replaced by the list that #define gave it. */
    public static List<String> expand(List<String> tokens, Map<String, List<String>> syms) {
        ArrayList<String> out = new ArrayList<>();
        for (String token : tokens) {
            // An unknown "$name" is kept as written, and empty parts are dropped, so a, , b yields
            // two entries.
            if (token.startsWith("$") && syms.containsKey(token.substring(1))) {
                out.addAll(syms.get(token.substring(1)));
            } else if (!token.isEmpty()) {
                out.add(unquote(token));
            }
        }
        return out;
    }

    /** Splits at the commas outside quotes, braces, brackets and parentheses, each part trimmed. */
    public static ArrayList<String> split(String value) {
        ArrayList<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A quote toggles quoting and is kept in the part. The value "A, B", {x, y}, 3 splits
            // into three parts: "A, B" with its quotes, {x, y}, and 3.
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == '{' || c == '[' || c == '(')) {
                depth++;
            } else if (!quoted && (c == '}' || c == ']' || c == ')')) {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(part.toString().trim());
                part.setLength(0);
                continue;
            }
            part.append(c);
        }
        // The last part is always added, so an empty value gives one empty part and parseIni's
        // args list is never empty.
        parts.add(part.toString().trim());
        return parts;
    }

    /** The line up to a ';' that is outside quotes and braces. */
    public static String stripComment(String line) {
        boolean quoted = false;
        int depth = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (!quoted && c == '{') depth++;
            else if (!quoted && c == '}') depth--;
            else if (!quoted && depth <= 0 && c == ';') return line.substring(0, i);
        }
        return line;
    }

    public static String unquote(String token) {
        String t = token.trim();
        // Both ends must be quotes and the token must be at least two characters long, so a lone
        // '"' is returned as it is.
        return t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"") ? t.substring(1, t.length() - 1) : t;
    }

    /** A command as the link builds it: the INI's "\\$" escape of a variable becomes "$". */
    public static String command(String token) {
        return unquote(token).replace("\\$", "$");
    }

    /** The formula inside "{ ... }", trimmed. */
    public static String inner(String token) {
        String t = token.trim();
        // Each brace is removed on its own, so a token with only an opening brace still loses it.
        if (t.startsWith("{")) t = t.substring(1);
        if (t.endsWith("}")) t = t.substring(0, t.length() - 1);
        return t.trim();
    }

    public static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            // Elements are compared by their string forms.
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    /** The include files that the definition's lookups name, each once, in order. */
    public static ArrayList includedNames(String text) {
        LinkedHashSet names = new LinkedHashSet();
        // Searches the whole text, including comments and every preprocessor branch. The set keeps
        // the first-seen order and drops repeats, and names keep the case they are written in.
        Matcher matcher = INCLUDE.matcher(text);
        while (matcher.find()) {
            names.add(matcher.group(2));
        }
        return new ArrayList(names);
    }

    /** The titles of the definition's tables, in order. */
    public static ArrayList extractTables(String text) {
        ArrayList titles = new ArrayList();
        boolean inTables = false;
        for (String line : text.split("\r\n|\r|\n")) {
            String row = stripComment(line).trim();
            Matcher section = SECTION.matcher(row);
            if (section.matches()) {
                // No preprocessor runs here, so tables from every branch are listed. A line counts
                // only when it is inside [TableEditor] and its key is exactly "table", and its
                // title is the third part.
                inTables = section.group(1).trim().equals("TableEditor");
            } else if (inTables && row.startsWith("table") && row.indexOf('=') > 0
                    && row.substring(0, row.indexOf('=')).trim().equals("table")) {
                ArrayList<String> args = split(row.substring(row.indexOf('=') + 1));
                if (args.size() > 2) titles.add(unquote(args.get(2)));
            }
        }
        return titles;
    }

    /** An include file's lookup table; null when it holds no table. */
    public static Object parseDocument(String text) {
        return parseNumbers(text);
    }

    /**
     * The values of an include file, one a line, each optionally after a DB or DW directive:
     * "210T" is decimal, "$D2" or "0xD2" hex, "%1101" binary. Comments after ';' and labels ending
     * in ':' are skipped. Null when a line holds anything else, or no line holds a value.
     */
    public static List parseNumbers(String text) {
        ArrayList values = new ArrayList();
        for (String line : text.split("\r\n|\r|\n")) {
            String row = stripComment(line).trim();
            // Blank lines, labels and lines starting with '#' are passed over.
            if (row.isEmpty() || row.endsWith(":") || row.startsWith("#")) {
                continue;
            }
            String[] words = row.split("\\s+");
            String token = words[0];
            // A directive such as "DB", "dw" or ".db" may come before the value. Any other
            // two-word line, or any line of three or more words, makes the whole file unreadable.
            if (words.length == 2 && words[0].matches("(?i)\\.?d[bw]")) {
                token = words[1];
            } else if (words.length != 1) {
                return null;
            }
            try {
                // Hex and binary values become Long and decimal values become Double, so "DB $D2"
                // adds 210L and "210T" adds 210.0. Callers get a mix of the two types.
                if (token.startsWith("$")) {
                    values.add(Long.parseLong(token.substring(1), 16));
                } else if (token.toLowerCase(Locale.US).startsWith("0x")) {
                    values.add(Long.parseLong(token.substring(2), 16));
                } else if (token.startsWith("%")) {
                    values.add(Long.parseLong(token.substring(1), 2));
                } else if (token.endsWith("T") || token.endsWith("t")) {
                    values.add(Double.parseDouble(token.substring(0, token.length() - 1)));
                } else {
                    values.add(Double.parseDouble(token));
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return values.isEmpty() ? null : values;
    }

    /**
     * A preprocessor condition over the set names: names, "!", "&&" and "||", with parentheses
     * around the whole. Null when it can't be decided.
     */
    public static Boolean evaluateCondition(String condition, Set set) {
        String c = condition == null ? "" : condition.trim();
        // Outer parentheses are removed repeatedly, so "((A))" reduces to "A".
        while (c.startsWith("(") && c.endsWith(")")) {
            c = c.substring(1, c.length() - 1).trim();
        }
        // '||' is split before '&&', so '&&' binds tighter: "A && B || C" reads as (A && B) || C.
        if (c.contains("||")) {
            Boolean any = Boolean.FALSE;
            for (String part : c.split("\\|\\|")) {
                Boolean value = evaluateCondition(part, set);
                // A true part decides the result at once. An undecidable part makes the result
                // null only when no part is true. With A set, "A || x-y" is true; with A unset it
                // is null, because "x-y" is not a name.
                if (Boolean.TRUE.equals(value)) return Boolean.TRUE;
                if (value == null) any = null;
            }
            return any;
        }
        if (c.contains("&&")) {
            Boolean all = Boolean.TRUE;
            for (String part : c.split("&&")) {
                Boolean value = evaluateCondition(part, set);
                // In the same way a false part decides an '&&' at once, and the result is null
                // only when no part is false.
                if (Boolean.FALSE.equals(value)) return Boolean.FALSE;
                if (value == null) all = null;
            }
            return all;
        }
        if (c.startsWith("!")) {
            Boolean value = evaluateCondition(c.substring(1), set);
            return value == null ? null : Boolean.valueOf(!value);
        }
        // A bare name is true exactly when it is in set. Anything else, such as a comparison,
        // can't be decided and gives null.
        return NAME.matcher(c).matches() ? Boolean.valueOf(set.contains(c)) : null;
    }

    /**
     * The names made distinct: a name used before, or in taken, gets " (2)", " (3)", ... The result
     * has one entry for each name, in order.
     */
    public static ArrayList makeUnique(List names, Collection taken) {
        ArrayList out = new ArrayList(names.size());
        // The names in taken are copied into a new set, so the caller's collection is left
        // unchanged. A null name counts as "".
        HashSet used = new HashSet(taken);
        for (Object item : names) {
            String name = item == null ? "" : (String) item;
            String unique = name;
            // Suffixes start at 2 and count up past each form already used: names [A, A, B] with
            // taken {B} give [A, A (2), B (2)].
            for (int k = 2; used.contains(unique); k++) {
                unique = name + " (" + k + ")";
            }
            used.add(unique);
            out.add(unique);
        }
        return out;
    }
}
