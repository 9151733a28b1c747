/*
 * Turns dashboard JSON text into a MediaLayout that holds one AspectConfig per accepted layout,
 * plus a list of warning strings. parseDashboard checks the size, the parse and the schema, then
 * reads the top-level settings. It routes each layout's elements through parseElements and passes
 * each result to addLayout, which appends it to the MediaLayout's groups. Fatal problems raise an
 * ImportException carrying text from message, while everything else only adds to the one shared
 * warnings list. The static tables set which element types are accepted and the per-field limits
 * parseElements applies.
 */
package unnamed;

import android.content.Context;

import cc.mibevo.dashforge.InstallIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*  Parses and validates an imported dashboard JSON file into aspect layouts,
 *  collecting a warning for everything that was dropped, clamped or truncated.
 */
public abstract class DashboardImporter {

    /**
     * Element type names parseElements accepts; an element whose type is not in this set is
     * skipped with a warning.
     */
    public static final HashSet elementTypes;
    /**
     * The next six fields are three pairs of parallel arrays: the name at index k is limited by
     * the number at the same index, so "pathPts" may hold 1024 entries and "decimals" is clamped
     * to 0..6; a new field must go into both arrays of its pair at the same position.
     */
    public static final String[] arrayFieldNames;
    public static final int[] arrayFieldMaxLengths;
    public static final String[] intFieldNames;
    public static final int[] intFieldMaxes;
    public static final String[] textFieldNames;
    public static final int[] textFieldMaxLengths;

    static {
        {
            HashSet et = new HashSet<String>(Arrays.asList(
                    "gauge", "tile", "bar", "text", "lamp", "shiftlights", "image",
                    "readout", "cutout", "dial", "studioDial", "map", "navdir",
                    "wrapDial", "notify", "quicktune", "mood"
            ));
            elementTypes = et;
        }
        String[] afn = {"bands", "thresholds", "pathPts", "waypoints" };
        arrayFieldNames = afn;
        int[] afml = {16, 16, 1024, 64 };
        arrayFieldMaxLengths = afml;
        String[] ifn = {"decimals", "segCount", "fillSegs",
                 "majorCount", "minorPer", "count", "redCount"
        };
        intFieldNames = ifn;
        int[] ifm = {6, 240, 240, 41, 10, 64, 64 };
        intFieldMaxes = ifm;
        String[] tfn = {"label", "text", "unit", "name", "readoutChannel" };
        textFieldNames = tfn;
        int[] tfml = {200, 200, 40, 80, 80 };
        textFieldMaxLengths = tfml;
    }

    // Rethrows any throwable unchanged without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Builds a user-facing text for a numeric message key. Without a context it falls back to
     * InstallIds.appContext, and if that is null too it returns a plain text instead of a lookup:
     * key 923 with argument 5 gives "msdash text 923 [5]", key 918 with no arguments gives "msdash
     * text 918".
     */
    public static String message(Context context, int key, Object... args) {
        Context ctx = context;
        if (ctx == null) {
            ctx = InstallIds.appContext;
        }
        String fmt;
        if (ctx != null) {
            fmt = TuneUtil.formatText(ctx, key, args);
        } else {
            StringBuilder sb;
            StringBuilder sb2;
            sb2 = new StringBuilder()
                    .append("msdash text ")
                    .append(key);
            if (args.length == 0) {
                fmt = "";
            } else {
                fmt = " " + Arrays.toString(args);
            }
            sb = sb2.append(fmt);
            fmt = sb.toString();
        }
        return fmt;
    }

    // Adds one parsed aspect layout to the group list.
    public static void addLayout(Context ctx, MediaLayout out,
                                  AspectConfig layout, String label,
                                  ArrayList warnings) {
        // A layout without any elements is reported and never added to the groups.
        if (layout.items.isEmpty()) {
            warnings.add( message(ctx, 932, label) );
            return;
        }
        // Only the first wrapDial element is checked, since the loop breaks after it; the layout
        // is added whatever the outcome.
        Iterator it = layout.items.iterator();
        while (it.hasNext()) {
            TplElement el = (TplElement) it.next();
            String warnLabel;
            if (!"wrapDial".equals(el.type))
                continue;
            warnLabel = label;
            float f = layout.aspectRatio;
            // wrapDial elements expect a layout close to 16:9
            if ( Math.abs(f - 1.7777778f) > 0.25f ) {
                // Warns when the ratio is more than 0.25 from 16/9: 4:3 (1.333) is 0.444 away and
                // warns, 16:10 (1.6) is 0.178 away and does not.
                warnings.add( message(ctx, 933, warnLabel) );
            }
            break;
        }
        out.groups.add(layout);
    }

    /**
     * Returns fallback when primary is null or empty; a whitespace-only primary is kept as it is.
     */
    public static String firstNonEmpty(String primary, String fallback) {
        return (primary != null && !primary.isEmpty()) ? primary : fallback;
    }

    /**
     * Parses the whole document and returns a TaggedCallback tagged 21 that carries the
     * MediaLayout and the warning list. Every throwable raised inside, including ImportException
     * for fatal input, leaves unchanged through sneakyThrow, so callers get it without a throws
     * clause.
     */
    public static TaggedCallback  parseDashboard(Context ctx, String text) {
        Context context = ctx;
        JSONObject root;
        String presentText;
        String str;
        int schemaNum;
        JSONArray layouts;
        MediaLayout out;
        try {
            // Whitespace-only input is rejected before any parsing.
            if (text.trim().isEmpty()) {
                throw new ImportException(message(ctx, 918));
            }
            // The limit 0x3D0900 is 4,000,000 characters; the message gets the size in units of
            // 1024 characters and 3906, which is that limit divided by 1024 and truncated.
            if (text.length() > 0x3D0900 ) {
                int presentLength = text.length() / 1024;
                throw new ImportException(message(ctx, 919, presentLength, 3906));
            }
            try {
                root = new JSONObject(text);
            } catch (JSONException e) {
                throw new ImportException(message(ctx, 920));
            }
            catch (StackOverflowError e2) {
                throw new ImportException(message(ctx, 921));
            }

            // A missing or null schema raises a different error from an out-of-range one.
            if (!root.has("schema") || root.isNull("schema")) {
                throw new ImportException(message(ctx, 922));
            }

            // Only schemas 1, 2 and 3 are known; a value optInt cannot convert becomes -1 and is
            // rejected with that number.
            schemaNum = root.optInt("schema", -1);
            if (schemaNum < 1 || schemaNum > 3)
                throw new ImportException( message(ctx, 923, schemaNum) );

            ArrayList warnings = new ArrayList();
            out = new MediaLayout();
            String name = firstNonEmpty(root.optString("name", null), "Imported dashboard");
            // Names longer than 80 characters keep their first 80.
            if (name.length() > 80)
                name = name.substring(0, 80);
            out.aspectRatio = name;
            presentText = firstNonEmpty(root.optString("font", null), "system");
            out.orientation = presentText;
            presentText = firstNonEmpty(root.optString("background", null), "background");
            out.backgroundMode = presentText;
            presentText = firstNonEmpty(root.optString("bgFit", null), "cover");
            out.fitMode = presentText;
            // Any fit value other than exactly "fill", including a missing one, becomes
            // "letterbox".
            presentText =  "fill".equals(root.optString("fit", "")) ? "fill" : "letterbox";
            out.letterboxMode = presentText;
            boolean appStyle = root.optBoolean("appStyle", false);
            out.enabled = appStyle;

            String xx = "";
            xx = root.optString("basedOn", xx);
            // basedOn must be "builtin:" followed by 1 to 40 lowercase letters, digits or hyphens,
            // e.g. "builtin:classic-2"; anything else, including the empty default, is stored as
            // null.
            if (! xx.matches("builtin:[a-z0-9-]{1,40}") )
                xx = null;
            out.label = xx;
            xx = "";
            xx = root.optString("designId", xx);
            // designId must consist entirely of 4 to 40 letters, digits, underscores or hyphens;
            // otherwise null is stored.
            if (! xx.matches("[A-Za-z0-9_-]{4,40}") )
                xx = null;
            out.path = xx;

            // only inline data URIs are accepted as background image
            str = root.optString("backgroundImage", null);
            String safeBg = null;
            // An empty or missing value is dropped silently, a non-empty one without the
            // "data:image/" prefix is dropped with a warning.
            if (str == null || str.isEmpty())
                safeBg = null;
            else if (!str.startsWith("data:image/")) {
                warnings.add(message(context, 954));
                safeBg = null;
            }
            else
                safeBg = str;
            out.name = safeBg;

            // A missing backgroundFx object reaches WallpaperRenderer.parseEffect as null.
            JSONObject backgroundFx = root.optJSONObject("backgroundFx");
            out.source = WallpaperRenderer.parseEffect(backgroundFx, false);
            ArrayList groups = out.groups;

            // Schema 1 keeps one layout at the root, schema 2 a required landscape and an optional
            // portrait object, schema 3 an array of layouts.
            if (schemaNum != 1) {
                if (schemaNum != 2) {
                    layouts = root.optJSONArray("layouts");
                    // Schema 3 needs a non-empty layouts array, and at most its first 64 entries
                    // are looked at.
                    if (layouts != null && layouts.length() != 0) {
                        int        max = layouts.length();
                        if ( max > 64 ) max = 64;
                        int i = 0;
                        final int maxInt = 8;
                        p3asp:
                        while (i < max) {
                            // The group count is checked before each entry, so with ten valid
                            // entries eight are added and the ninth gives one warning and ends the
                            // loop; entries addLayout rejects as empty do not count toward the
                            // eight.
                            if (groups.size() == maxInt) {
                                warnings.add(message(context, 927, Integer.valueOf(maxInt)));
                                break;
                            }
                            JSONObject obj = layouts.optJSONObject(i);
                            String oW = Utils.concatIntStrStr(i, "layouts[", "]");
                            // Entries that are not objects are reported by position, e.g.
                            // "layouts[3]".
                            if (obj == null) {
                                warnings.add(message(context, 928, oW));
                            }
                            else {
                                String ratio = obj.optString("aspect", "");
                                float parsedRatio = MediaLayout.parseAspectRatio(ratio);

                                String aspectlabel;
                                // An aspect MediaLayout.parseAspectRatio cannot turn into a
                                // positive ratio skips the entry.
                                if (parsedRatio <= 0.0f) {
                                    warnings.add(message(context, 929, oW, ratio));
                                }
                                else {
                                    // The round flag picks which message key labels the layout and
                                    // is handed to parseElements.
                                    boolean found = obj.optBoolean("round", false);
                                    if ( found )
                                        aspectlabel = message(context, 931, ratio);
                                    else
                                        aspectlabel = message(context, 930, ratio);
                                    found = obj.optBoolean("round", false);
                                    AspectConfig AspC = parseElements(context, ratio, found, obj.optJSONArray("elements"), aspectlabel, warnings);
                                    addLayout(context, out, AspC, aspectlabel, warnings);
                                }
                            }
                            i++;
                            continue p3asp;
                        }
                    }
                    else {
                        throw new ImportException(message(context, 925));
                    }
                }
                else {
                    // In schema 2 the landscape object is mandatory and its aspect defaults to
                    // 16:9.
                    JSONObject landscape = root.optJSONObject("landscape");
                    if (landscape == null)
                        throw new ImportException(message(context, 924));
                    String rat = landscape.optString("aspect", null);
                    String rat2 = firstNonEmpty(rat, "16:9");
                    JSONArray els = landscape.optJSONArray("elements");
                    String lab = "landscape";
                    AspectConfig layConf = parseElements(context, rat2, false, els, lab, warnings);
                    addLayout(context, out, layConf, lab, warnings);
                    // The portrait layout is optional; an aspect that does not parse to a positive
                    // ratio is replaced by 9:16.
                    JSONObject portraitOpt = root.optJSONObject("portrait");
                    if (portraitOpt != null) {
                        String portAspect = portraitOpt.optString("aspect", "");
                        float parsedPortrait = MediaLayout.parseAspectRatio(portAspect);
                        String p2;
                        if (parsedPortrait <= 0.0f)
                            p2 = "9:16";
                        else
                            p2 = portraitOpt.optString("aspect");
                        JSONArray portrait2 = portraitOpt.optJSONArray("elements");
                        String lab2 = "portrait";
                        AspectConfig portraitOut = parseElements(context, p2, false, portrait2, lab2, warnings);
                        addLayout(context, out, portraitOut, lab2, warnings);
                    }
                }
            } else {
                // Schema 1 reads aspect and elements from the root object and labels the layout
                // "elements".
                String rAsp = root.optString("aspect", null);
                String rAsp2 = firstNonEmpty(rAsp, "16:9");
                JSONArray els2 = root.optJSONArray("elements");
                String lab3 = "elements";
                AspectConfig v1 = parseElements(context, rAsp2, false, els2, lab3, warnings);
                addLayout(context, out, v1, lab3, warnings);
            }

            // At most 32 warning entries are read; a longer array adds a warning with its real
            // length.
            JSONArray warningsArr = root.optJSONArray("warnings");
            if (warningsArr != null) {
                int i = warningsArr.length();
                if (i > 32) {
                    warnings.add(message(context, 952, Integer.valueOf(i), Integer.valueOf(32)));
                    i = 32;
                }
                for (int idx = 0; idx < i; idx++) {
                    JSONObject o = warningsArr.optJSONObject(idx);
                    if (o == null)
                        warnings.add(message(context, 928, Utils.concatIntStrStr(idx , "warnings[", "]")));
                    else {
                        String whCH = o.optString("channel", "");
                        // A channel that is not empty, not a "ch:" reference and not a registered
                        // name is reported, but the entry is still kept as an AlertMessage.
                        if (!whCH.isEmpty() && !whCH.startsWith("ch:")
                                && !ChannelRegistry2.channelsByName.containsKey(whCH)) {
                            String oW = Utils.concatIntStrStr(idx, "warnings[", "]");
                            warnings.add(message(context, 953, oW, whCH));
                        }
                        AlertMessage monitorAlert = new AlertMessage(o);
                        out.warnings.add(monitorAlert);
                    }
                }
            }

            // Every layout may have been skipped or empty; with no group left the import fails.
            if ( groups.isEmpty())
                throw new ImportException(message(context, 926));

            // The first accepted layout becomes the selected one.
            out.selected = (AspectConfig)groups.get(0);
            TaggedCallback r4ret = new TaggedCallback(21, out, warnings);
            return r4ret;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Checks one layout's elements and returns them in an AspectConfig with the given aspect and
     * round flag. Each element object is first cleaned in place (non-finite numbers removed,
     * limits applied, mood images filtered), then turned into a TplElement and kept only if its
     * type and rect checks pass. Warnings name elements as label[index] (type).
     */
    public static AspectConfig parseElements(Context context, String aspect,
                                              boolean round, JSONArray elementsArr, String label,
                                              ArrayList warnings) {
        Context ctx = context;
        String aspectRatio = aspect;
        ArrayList elements = new ArrayList();
        // A missing elements array yields an empty layout, which addLayout then reports and skips.
        if (elementsArr == null)
            return new AspectConfig(aspectRatio, round, elements);

        int length2 = elementsArr.length();
        // Only the first 400 elements are read; the rest are reported once.
        if (length2 > 400) {
            warnings.add( message(context, 937, label, Integer.valueOf(length2), Integer.valueOf(400)));
            length2 = 400;
        }

        int moodCount = 0;
        p3elTy:
        for (int i = 0; i < length2; i++) {
            JSONObject o = elementsArr.optJSONObject(i);
            if (o == null) {
                warnings.add(message(ctx, 928, label + "[" + i + "]"));
                continue;
            }
            // This label uses the raw "type" value, or "?" when it is absent.
            String baseStr = label + "[" + i + "] (" + o.optString("type", "?") + ")";

            // keys holding NaN or infinite numbers are dropped
            Iterator ki = o.keys();
            // Keys are collected first and removed afterwards, so the object is not changed while
            // its keys are being iterated.
            ArrayList bad = new ArrayList();
            while (ki.hasNext()) {
                String k = (String) ki.next();
                Object v3 = o.opt(k);
                if ( ! (v3 instanceof Number) )
                    continue;
                double bd = ((Number) v3).doubleValue();
                if (  Double.isNaN(bd) || Double.isInfinite(bd) ) {
                    bad.add( k );
                }
            }
            for (int b = 0; b < bad.size(); b++) {
                o.remove((String) bad.get(b));
            }
            if (! bad.isEmpty() ) {
                warnings.add( message(ctx, 934, baseStr, bad) );
            }

            // clamp numeric fields and truncate long texts and arrays
            try {
                for (int k = 0; k < intFieldNames.length; k++) {
                    String s = intFieldNames[k];
                    // Missing or null fields are left alone.
                    if (!o.has(s) || o.isNull(s))
                        continue;
                    double v3 = o.optDouble(s, 0.0);
                    // Values are clamped into 0..max and, when that changes them, written back as
                    // the floor of the clamped value: segCount 300 becomes 240, decimals -2
                    // becomes 0. An in-range fraction such as 2.5 stays as it is because clamping
                    // did not alter it.
                    double clamped = Math.max(0.0, Math.min(intFieldMaxes[k], v3));
                    if (clamped != v3) {
                        int lim = (int) Math.floor(clamped);
                        o.put(s, lim);
                        warnings.add(message(ctx, 935, baseStr, s, Double.valueOf(v3), Integer.valueOf(lim)));
                    }
                }

                // Long texts are cut to their limit without a warning, e.g. a 300-character label
                // keeps its first 200.
                for (int k = 0; k < textFieldNames.length; k++) {
                    String value = o.optString(textFieldNames[k], null);
                    if (value != null && value.length() > textFieldMaxLengths[k]) {
                        o.put(textFieldNames[k], value.substring(0, textFieldMaxLengths[k]));
                    }
                }

                for (int k = 0; k < arrayFieldNames.length; k++) {
                    JSONArray a2 = o.optJSONArray(arrayFieldNames[k]);
                    // Long arrays are replaced by a new array of their first entries, e.g. 20
                    // bands keep the first 16.
                    if (a2 != null && a2.length() > arrayFieldMaxLengths[k]) {
                        JSONArray b2 = new JSONArray();
                        for (int lim = 0; lim < arrayFieldMaxLengths[k]; lim++) {
                            b2.put(a2.opt(lim));
                        }
                        o.put(arrayFieldNames[k], b2);
                        warnings.add(message(ctx, 936, baseStr, arrayFieldNames[k],
                                Integer.valueOf(a2.length()), Integer.valueOf(arrayFieldMaxLengths[k])));
                    }
                }
            } catch (JSONException ignored) {
                // the remaining fields stay as they are
            }

            if ("mood".equals(o.optString("type", ""))) {
                // at most four moods per layout; further ones are dropped
                moodCount++;
                // The count is per call, so the limit of four applies per layout; the fifth and
                // later moods are skipped entirely.
                if (moodCount > 4) {
                    warnings.add(message(ctx, 948, baseStr, Integer.valueOf(4)));
                    continue;
                }
                Pattern dataUriPattern = AlertConfig.dataUriPattern;
                try {
                    boolean changed = false;
                    Object x = o.opt("images");
                    JSONObject mo;
                    // A missing or non-object images value counts as an empty set, so the mood
                    // ends with no images.
                    if (x instanceof JSONObject) {
                        mo = (JSONObject) x;
                    } else {
                        mo = new JSONObject();
                    }
                    JSONObject filtered = new JSONObject();
                    ArrayList keys = new ArrayList();
                    Iterator key0 = mo.keys();
                    while (key0.hasNext()) {
                        keys.add((String) key0.next());
                    }
                    // Only the first 16 keys in iteration order are checked; the surplus is
                    // dropped and covered by the combined limits warning.
                    if (keys.size() > 16) {
                        changed = true;
                    }
                    long totalBase64 = 0L;
                    for (int k = 0; k < keys.size() && k < 16; k++) {
                        String imk = (String) keys.get(k);
                        JSONObject image = mo.optJSONObject(imk);
                        String src = image == null ? null : image.optString("src", null);
                        // Both the image key and its src must pass AlertConfig's checks, or that
                        // image is dropped.
                        if (!AlertConfig.imageKeyPattern.matcher(imk).matches() || !AlertConfig.isValidImageData(src)) {
                            warnings.add(AlertConfig.localizedText(ctx, 940, baseStr, imk));
                            continue;
                        }

                        // decoded size of the base64 payload after the comma
                        long bytes;
                        int comma;
                        if (src != null && (comma = src.indexOf(',')) >= 0) {
                            // Each 4 base64 characters carry 3 bytes and each trailing '=' is
                            // padding: a payload of 8 characters ending in "==" gives 8*3/4 - 2 =
                            // 4 bytes.
                            long s = (src.length() - comma - 1) * 3L / 4L;
                            if (src.endsWith("==")) {
                                s = s - 2L;
                            } else if (src.endsWith("=")) {
                                s = s - 1L;
                            }
                            bytes = Math.max(0L, s);
                        } else {
                            bytes = 0L;
                        }
                        // One image may be at most 614400 bytes (600 KiB); the warning shows the
                        // size in KiB rounded up, so 700000 bytes shows as 684.
                        if (bytes > 614400L) {
                            warnings.add(AlertConfig.localizedText(ctx, 941, baseStr, imk,
                                    Long.valueOf((bytes + 1023L) / 1024L), Integer.valueOf(600)));
                            continue;
                        }
                        // All kept images of one mood together may use at most 2097152 bytes (2
                        // MiB); the running total only grows when an image is actually kept, so
                        // rejected images use none of the budget.
                        long total = totalBase64 + bytes;
                        if (total > 2097152L) {
                            warnings.add(AlertConfig.localizedText(ctx, 943, baseStr, imk, Integer.valueOf(2)));
                            continue;
                        }
                        int[] size = AnimatedImageState.decodeDataUriSize(src);
                        // An image whose larger side exceeds 512 pixels is dropped; when
                        // decodeDataUriSize returns null the size is not checked and the image is
                        // kept.
                        if (size != null && Math.max(size[0], size[1]) > 512) {
                            warnings.add(AlertConfig.localizedText(ctx, 942, baseStr, imk,
                                    Integer.valueOf(size[0]), Integer.valueOf(size[1]), Integer.valueOf(512)));
                        } else {
                            filtered.put(imk, image);
                            totalBase64 = total;
                        }
                    }
                    // The filtered set replaces the original images object.
                    o.put("images", filtered);

                    if (filtered.length() == 0) {
                        warnings.add( AlertConfig.localizedText(ctx, 944, baseStr) );
                    }

                    JSONArray oldStates = o.optJSONArray("states");
                    int stateCount = oldStates == null ? 0 : oldStates.length();
                    // Only the first 16 states are checked; states stay in the object, but those
                    // naming an image that was filtered out are reported.
                    if (stateCount > 16) {
                        changed = true;
                    }
                    for (int k2 = 0; k2 < stateCount && k2 < 16; k2++) {
                        JSONObject state = oldStates.optJSONObject(k2);
                        if (state == null)
                            continue;
                        String stateName = state.optString("name", "?");
                        if (!filtered.has(state.optString("image", ""))) {
                            warnings.add(AlertConfig.localizedText(ctx, 945, baseStr, stateName));
                        }
                        JSONArray when = state.optJSONArray("when");
                        // A state without conditions is reported with a dash in place of the
                        // condition.
                        if (when == null || when.length() == 0) {
                            warnings.add(AlertConfig.localizedText(ctx, 946, baseStr, stateName, "\u2014"));
                            continue;
                        }
                        // Only the first four conditions of each state are checked.
                        if (when.length() > 4) {
                            changed = true;
                        }
                        for (int c = 0; c < when.length() && c < 4; c++) {
                            JSONObject cond = when.optJSONObject(c);
                            String channel = cond == null ? "" : cond.optString("channel", "");
                            int op = cond == null ? -1 : AlertConfig.opToCode(cond.optString("op", ""));
                            Object value = cond == null ? null : cond.opt("value");
                            // ops 0 and 1 need a numeric value
                            if (op != -1 && !channel.isEmpty() && (op != 0 && op != 1 || value instanceof Number)) {
                                // For a well-formed condition, a channel that is not a "ch:"
                                // reference, a registered name or a numeric key only adds a
                                // warning.
                                if (!channel.startsWith("ch:") && !ChannelRegistry2.channelsByName.containsKey(channel)
                                        && !GaugeReading.isNumericKey(channel)) {
                                    warnings.add(AlertConfig.localizedText(ctx, 951, baseStr, channel));
                                }
                                continue;
                            }
                            // Any other condition (not an object, unknown op, empty channel, or a
                            // non-numeric value for op 0 or 1) is reported with its channel and op
                            // text.
                            String opText = cond == null ? "" : cond.optString("op", "");
                            warnings.add(AlertConfig.localizedText(ctx, 946, baseStr, stateName, channel + " " + opText));
                        }
                    }
                    // One combined warning covers whichever limit was exceeded in this mood:
                    // images, states or conditions.
                    if (changed) {
                        Object[] oW15arg = {baseStr, Integer.valueOf(16), Integer.valueOf(16), Integer.valueOf(4)};
                        warnings.add(AlertConfig.localizedText(ctx, 947, oW15arg) );
                    }
                } catch (JSONException ignored) {
                    // the mood keeps what was rewritten so far
                }
            }

            // From here the cleaned object is used; the type in elementLabel comes from the
            // TplElement, not from the raw field.
            TplElement e = new TplElement(o, i);
            String type = e.type;
            StringBuilder eltWB = new StringBuilder();
            eltWB.append(label);
            eltWB.append("[");
            eltWB.append(i);
            eltWB.append("] (");
            String elementLabel = Utils.appendTwoTo(eltWB, type.isEmpty() ? "?" : type, ")");

            if (type.isEmpty()) {
                warnings.add( message(ctx, 938, elementLabel) );
                continue;
            }
            // Types outside elementTypes skip the element.
            if (!elementTypes.contains(type)) {
                warnings.add( message(ctx, 939, elementLabel) );
                continue;
            }
            float[] r = e.rect;
            // An element without a rect is skipped.
            if (r == null) {
                warnings.add(message(ctx, 949, elementLabel));
                continue;
            }
            // One coordinate outside 0..1 drops the whole element, since the continue targets the
            // outer loop.
            for (float f : r) {
                if (f < 0.0f || f > 1.0f) {
                    warnings.add( message(ctx, 950, elementLabel) );
                    continue p3elTy;
                }
            }
            String channel = e.channel;
            // An unknown channel only warns; the element is still kept.
            if (channel != null && !channel.startsWith("ch:")
                    && !ChannelRegistry2.channelsByName.containsKey(channel)) {
                warnings.add(message(ctx, 951, elementLabel, channel));
            }
            elements.add(e);
        }
        return new AspectConfig(aspectRatio, round, elements);
    }
}
