/*
 * Builds channel tables for a firmware key and converts raw data blocks into channel values.
 * loadTable asks channelCache first and otherwise falls back to a default table, which is built on
 * the first miss from getBuiltinChannels plus getDefaultChannels(true). getChannelMap and
 * getChannelList store the table they get in lastTable, and evaluateChannel later reads that
 * table's itemsById when it evaluates expression channels. parseChannels turns a JSON channel file
 * into DataChannel entries, and their flags (enabled, signed, writable, samples, readable) decide
 * which branch of evaluateChannel decodes them. The naming helpers build display names, labels and
 * unit suffixes from those same fields.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Loads channel tables and turns raw data blocks into channel values.
public abstract class ChannelRegistry {

    /**
     * loadTable reads tables through this loader, and a null result from it sends loadTable to the
     * default table.
     */
    public static final FirmwareLoader2 channelCache
            = new FirmwareLoader2(new MultiTask(8), true);

    // Last loaded channel table.
    public static volatile ItemIndex lastTable;

    // Built-in channels alone; built once, used when no table is cached.
    public static volatile ItemIndex defaultTable;

    // Evaluation context for expression channels, reused while its inputs
    // stay the same.
    public static volatile TuneController2 lastEvalCache;

    /** Lookups of the user's ECU variables, and the last one made with its result. */
    public static final VarCache varCache = new VarCache();
    public static volatile Object lastLookup, lastResult;

    /** Loads and caches the channel definitions of firmwareKey. */
    public static Map load(Context ctx, String firmwareKey) { return getChannelMap(ctx, firmwareKey); }

    /**
     * Besides returning the map, this sets lastTable. The expression branch of evaluateChannel
     * uses that table's itemsById, so a different table here also forces a new evaluation binding
     * there.
     */
    public static Map getChannelMap(Context ctx, String firmwareKey) {
        return (lastTable = loadTable(ctx, firmwareKey)).itemsById;
    }

    public static DataChannel newChannel(
            String name, String alias, String units) {
        // Marking the channel enabled sends it down the built-in branch of evaluateChannel, which
        // selects its reader by the unit field. That is why unit holds the channel name (for
        // example "boost"), while label holds the alias shown by getAliasedName.
        DataChannel ch = new DataChannel(name, units, -1, 2, 1.0, 0.0,
                false, false, 0, 0);
        ch.enabled = true;
        ch.unit = name;
        ch.label = alias;
        return ch;
    }

    // Built-in channels decoded by dedicated readers (see evaluateChannel).
    public static ArrayList getDefaultChannels(boolean firstChannel) {
        // A capacity of 5 covers the largest case, firstChannel true: boost, oilpress, fuelpress,
        // mpg and fuellevel. With false there are 3 entries.
        ArrayList channels = new ArrayList<>(5);
        channels.add(newChannel("boost", "Vac/Boost (gauge)", "kPa"));

        if (firstChannel) {
            channels.add(newChannel("oilpress", "Oil Pressure", "kPa"));
            channels.add(newChannel("fuelpress", "Fuel Pressure", "kPa"));
        }

        channels.add(newChannel("mpg", "MPG", "mpg"));
        channels.add(newChannel("fuellevel", "Fuel Level", "gal"));
        return channels;
    }

    public static String getDisplayName(DataChannel ch) {
        // The explicit display name when set, else the channel name; port
        // names such as "portA3" become "PA3".
        if (ch.defaultText != null && !ch.defaultText.isEmpty()) {
            return ch.defaultText;
        }
        String name = ch.name;
        // Only names exactly six characters long, with a letter then a digit after "port", are
        // rewritten. "portb7" becomes "PB7", while "port12" and "portA10" are returned unchanged.
        if (name != null && name.length() == 6
                && name.startsWith("port")
                && Character.isLetter(name.charAt(4))
                && Character.isDigit(name.charAt(5))) {
            return "P" + Character.toUpperCase(name.charAt(4))
                    + name.charAt(5);
        }
        return name;
    }

    public static String getFullLabel(DataChannel ch) {
        // Lower-case text of the name, the display name when it differs,
        // the alias and the units suffix.
        StringBuilder name = new StringBuilder(ch.name);
        // For example, name "clt" with no display text, label "Coolant" and visible set gives "clt
        // coolant  (°f)". The doubled space comes from the " " before the suffix, which begins
        // with its own space. Locale.US keeps the lower-casing the same whatever the device
        // locale.
        String display = getDisplayName(ch);
        if (!display.equals(ch.name)) {
            name.append(' ').append(display);
        }
        if (ch.label != null && !ch.label.isEmpty()) {
            name.append(' ').append(ch.label);
        }
        String unit = getUnitsSuffix(ch);
        return name.append(" ").append(unit)
                .toString().toLowerCase(Locale.US);
    }

    /**
     * Here "visible" means not hidden; the channel's visible field (the °F marker) plays no part.
     * Because this goes through getChannelList, it also replaces lastTable.
     */
    public static ArrayList getVisibleChannels(ForgeBaseActivity owner, String firmwareKey) {

        List input = getChannelList(owner, firmwareKey);
        ArrayList visible = new ArrayList(input.size());
        Iterator iterator = input.iterator();

        while (iterator.hasNext()) {
            DataChannel channel = (DataChannel)iterator.next();
            if (!channel.hidden) {
                visible.add(channel);
            }
        }

        return visible;
    }

    public static List getChannelList(Context ctx, String firmwareKey) {
        return (lastTable = loadTable(ctx, firmwareKey)).items;
    }


    /**
     * Entries with a negative offset are skipped. boost and fuelpress are also skipped because
     * loadTable adds them through getDefaultChannels(true), so the default table holds no
     * duplicates of them.
     */
    public static ArrayList getBuiltinChannels() {
        ArrayList list = new ArrayList<>();
        Iterator iterator = ChannelRegistry2.channels.iterator();

        while (iterator.hasNext()) {
            GaugeInfo info = (GaugeInfo) iterator.next();
            int i = info.offset;
            if (i >= 0) {

                String name = info.key;

                if ("boost".equals(name) || "fuelpress".equals(name)) {
                    continue;
                }

                int type = info.type;
                // Type 0 maps to 0, type 1 to 3, and every other type to 2.
                int displayType =
                        type == 0 ? 0 :
                                (type == 1 ? 3 : 2);

                boolean temperature = info.isTemperature;
                DataChannel ch = new DataChannel(name,
                        temperature ? "\u00b0" : info.unit, i, displayType,
                        info.scale, 0.0, temperature, false, 0, 0
                );

                // Temperature gauges are shown in \u00b0F.
                ch.visible = temperature;

                list.add(ch);
            }
        }

        return list;
    }

    // Reads the channel list of "<firmwareKey>.och.json"; null when the
    // file gives none.
    public static ArrayList parseChannels(
            Context ctx, String firmwareKey, boolean parsingRunning,
            boolean defaultVisible, boolean flipUnits)
            throws IOException, JSONException {

        // A missing file root or missing "channels" array returns null, which is distinct from an
        // empty list for a file whose array is empty.
        JSONObject root = FirmwareLoader2.readJson(
                ctx, firmwareKey.concat(".och.json"));
        JSONArray json = root == null ? null : root.optJSONArray("channels");
        if (json == null) {
            return null;
        }

        ArrayList channels = new ArrayList(json.length());

        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.getJSONObject(i);
            boolean isExpression = item.has("expr");

            // Expression channels get no address and are flagged signed, so evaluateChannel
            // evaluates their "expr" text instead of reading bytes.
            if (isExpression) {
                DataChannel virtual = new DataChannel(
                        item.optString("n"),
                        item.optString("units", ""), -1, 2, 1.0, 0.0,
                        false, false, 0, 0);
                virtual.signed = true;
                virtual.description = item.optString("expr", null);
                virtual.hdFlag = item.optInt("hd", 0) != 0;
                if (virtual.description != null) {
                    channels.add(virtual);
                }
                continue;
            }

            String cls = item.optString("cls", "scalar");
            // Entries without a non-negative "off" are dropped, as are those with an unrecognised
            // "type" (default "U16").
            int address = item.optInt("off", -1);
            if (address < 0) {
                continue;
            }

            String typeName = item.optString("type", "U16");
            int dataType = ConfigValues.parseDataTypeCode(typeName);
            if (dataType == -1) {
                continue;
            }

            if ("bits".equals(cls)) {
                // The first two "bits" elements give lo and hi, each defaulting to 0 when the
                // array or element is missing.
                JSONArray bitsSpec = item.optJSONArray("bits");
                int lo = bitsSpec != null
                        ? bitsSpec.optInt(0, 0) : 0;
                int hi = bitsSpec != null
                        ? bitsSpec.optInt(1, 0) : 0;
                channels.add(new DataChannel(item.optString("n"),
                        "", address, dataType, 1.0, 0.0,
                        false, true, lo, hi));
                continue;
            }
            boolean temperature = item.optBoolean("temp", false);

            String displayName = item.optString("n");
            String unitsSpec = normalizeUnits(
                    item.optString("units", ""));
            double scale = item.optDouble("scale", 1.0);
            double offset = item.optDouble("trans", 0.0);
            JSONArray lut = item.optJSONArray("lut");
            boolean lookup = lut != null && lut.length() > 0;

            // A zero scale with no sx, lookup table or temperature flag
            // gives no usable value.
            if (scale == 0.0 && !item.has("sx") && !lookup
                    && !temperature) {
                scale = Double.NaN;
            }

            // Shown in degrees F: temperature channels, scaled degree
            // channels when neither option is set, and table-based
            // coolant/mat channels under defaultVisible.
            boolean verbose = temperature
                    || (!parsingRunning && !defaultVisible
                    && !(scale == 1.0 && offset == 0.0)
                    && unitsSpec != null
                    && unitsSpec.indexOf('\u00b0') >= 0
                    && (unitsSpec.endsWith("C") || unitsSpec.endsWith("F")))
                    || (defaultVisible && lookup
                    && ("coolant".equals(displayName) || "mat".equals(displayName)));

            // Celsius channels are converted to Fahrenheit.
            boolean active = flipUnits && unitsSpec != null
                    && unitsSpec.replace("\u00b0", "")
                    .replace("deg", "").trim()
                    .equalsIgnoreCase("C");

            // A converted channel also gets selected set below, which makes evaluateChannel apply
            // 32 + 1.8·x to its result.
            if (active) {
                verbose = true;
                unitsSpec = "\u00b0F";
            }

            // Every channel marked for Fahrenheit display that lacks the temp flag gets its unit
            // text replaced with "°F".
            if (verbose && !temperature) {
                unitsSpec = "\u00b0F";
            }

            DataChannel override =
                    new DataChannel(displayName, unitsSpec, address, dataType, scale,
                            offset, temperature, false, 0, 0);

            override.visible = verbose;
            override.selected = active;
            // When dirty, evaluateChannel adds the offset before scaling. For raw 100, scale 0.1
            // and offset -40, dirty gives (100 − 40)·0.1 = 6.0, while clean gives 100·0.1 − 40 =
            // −30.
            override.dirty = (parsingRunning || flipUnits)
                    && !temperature && offset != 0.0;

            // When "trx" is present, evaluateChannel evaluates it against the active ValueCache
            // and uses the result in place of the stored offset.
            override.formulaText = FirmwareLoader2.optStringOrNull("sx", item);
            override.displayFormat = FirmwareLoader2.optStringOrNull("trx", item);

            if (lookup) {
                // The raw reading is later used as an index into this array; entries that are not
                // numbers become NaN.
                override.samples = new double[lut.length()];
                for (int k = 0; k < lut.length(); k++) {
                    override.samples[k] = lut.optDouble(k, Double.NaN);
                }
            }
            channels.add(override);
        }
        return channels;
    }


    /**
     * The default table is built on the first cache miss and then reused until the loader returns
     * a table again.
     */
    public static ItemIndex loadTable(Context ctx, String firmwareKey) {
        ItemIndex loaded = (ItemIndex)channelCache.loadFirmware(ctx, firmwareKey);
        if (loaded != null) {
            return loaded;
        }
        if (defaultTable != null) {
            return defaultTable;
        }
        ArrayList defaults = getBuiltinChannels();
        defaults.addAll(getDefaultChannels(true));
        return defaultTable = new ItemIndex(defaults);
    }

    /**
     * For example, "  Â°C " becomes "°C", "{x}" becomes "", and null becomes "".
     */
    private static String normalizeUnits(String units) {

        // Units starting with "{" are dropped; a mis-decoded degree sign
        // is repaired.
        if (units == null || units.trim().startsWith("{")) {
            return "";
        }
        return units.trim().replace("\u00c2\u00b0", "\u00b0");
    }

    /**
     * Channels marked visible always report "°F" whatever their stored units; otherwise the group
     * field supplies the units text, with "" for null.
     */
    public static String getUnits(DataChannel ch) {
        if (ch != null && ch.visible) {
            return "\u00b0F";
        }

        String units = ch.group;
        return units == null ? "" : units;
    }

    // Display name with the alias appended when it differs.
    public static String getAliasedName(DataChannel ch) {
        String displayName = getDisplayName(ch);

        // The alias is added only when it is non-empty and differs from the display name ignoring
        // case. This yields text of the form "PA3 (Known Alias: Boost Sol)".
        if (ch.label != null && !ch.label.isEmpty() && !ch.label.equalsIgnoreCase(displayName)) {
            return Utils.appendTwoTo(Utils.newBuilderPair(displayName, " (Known Alias: "), ch.label, ")");
        }
        return displayName;
    }

    public static String getLocalizedName(Context ctx, DataChannel ch) {
        String name = getDisplayName(ch);

        if (ch.label != null && !ch.label.isEmpty() && !ch.label.equalsIgnoreCase(name)) {
            // Uses the same condition as getAliasedName, but builds the text from string resource
            // 2037.
            return TuneUtil.formatText(ctx, 2037, name, ch.label);
        }
        return name;
    }

    public static String getUnitsSuffix(DataChannel channel) {
        String units = getUnits(channel);
        // An empty unit gives no suffix; "°F" gives " (°F)".
        return units.isEmpty() ? "" : Utils.concat3Strings(" (", units, ")");
    }

    // Converts the raw data block into a physical value: built-in channels
    // first, then expression channels, then channels read from the block.
    public static double evaluateChannel(DataChannel channel, byte[] payload, boolean network) {
        // Built-in channels need a non-null payload even for mpg and fuellevel, which read the
        // trip tracker instead of the payload. Keys without a dedicated reader, such as oilpress,
        // go to ChannelRegistry2.getValue.
        if (channel.enabled) {
            String key = channel.unit;
            if (payload != null) {
                if ("boost".equals(key)) {
                    return GaugeReading.readRaw("boost", payload, network);
                } else if ("mpg".equals(key)) {
                    TripFuelTracker tracker = TripFuelTracker.instance;
                    return tracker != null ? tracker.recentEconomy() : Double.NaN;
                } else if ("fuellevel".equals(key)) {
                    TripFuelTracker tracker = TripFuelTracker.instance;
                    return tracker != null ? tracker.remainingFuel() : Double.NaN;
                }
                return ChannelRegistry2.getValue(key, payload, network);
            }
            return Double.NaN;
        } else if (channel.signed) {
            if (payload == null) {
                return Double.NaN;
            }
            if (!channel.inverted) {
                channel.conversion = channel.description != null ? Expression.parse(channel.description) : null;
                channel.inverted = true;
            }
            if (channel.conversion == null) {
                return Double.NaN;
            }
            ItemIndex table = lastTable;
            Map tunables = table != null ? table.itemsById : Collections.EMPTY_MAP;
            ValueCache view = ValueCache.activeFor(TuneUtil.signature);
            TuneController2 binding = lastEvalCache;
            // The binding is reused only when the payload array, the network flag, the tunables
            // map and the view are the very same objects as last time. So several expression
            // channels read from one frame share a binding, while a new payload array creates a
            // new one.
            if (binding == null
                    || (byte[]) binding.payload != payload
                    || binding.stale != network
                    || (Map) binding.host != tunables
                    || (ValueCache) binding.view != view) {
                binding = new TuneController2(tunables, payload, network, view);
                lastEvalCache = binding;
            }
            return channel.conversion.evalNumber(binding);
        } else {
            if (payload == null) {
                return Double.NaN;
            }
            // The value must fit inside the payload. A type of size 2 at address 10 needs at least
            // 12 bytes; otherwise the result is NaN.
            if (channel.address < 0
                    || ConfigValues.sizeOfDataType(channel.length) + channel.address > payload.length) {
                return Double.NaN;
            }
            if (channel.writable) {
                // The bit field runs from precision to width inclusive. With precision 2 and width
                // 4 the mask is (1<<3)−1 = 7, so raw 92 gives (92>>2)&7 = 23&7 = 7.
                long mask = (1L << channel.width - channel.precision + 1) - 1L;
                long raw = ConfigValues.readPackedValue(payload, channel.address, channel.length);
                return (double)(raw >> channel.precision & mask);
            }
            long raw = ConfigValues.readPackedValue(payload, channel.address, channel.length);
            double value;
            if (channel.samples != null) {
                boolean needsBarometer = TuneUtil.isTypeTwo()
                        && PermissionHelper.status >= 0
                        && ("map".equals(channel.name) || "barometer".equals(channel.name));
                if (needsBarometer) {
                    // The raw reading indexes a table or a formula only when it lies in 0..255;
                    // otherwise the result is NaN.
                    if (raw < 0L || raw > 255L) {
                        return Double.NaN;
                    }
                    switch(PermissionHelper.status) {
                        case 0:
                            if (PermissionHelper.beaconRates == null) {
                                return Double.NaN;
                            }
                            value = PermissionHelper.beaconRates[(int) raw];
                            break;
                        case 1:
                            if (PermissionHelper.values == null) {
                                return Double.NaN;
                            }
                            value = PermissionHelper.values[(int) raw];
                            break;
                        case 2:
                            value = 1.213675 * ((double) raw + 1.53);
                            break;
                        case 3:
                            value = 1.6197783 * ((double) raw + 2.147);
                            break;
                        default:
                            return Double.NaN;
                    }
                } else {
                    // A raw reading outside the lookup table gives NaN. Otherwise the table entry
                    // is multiplied by minValue and maxValue is added; for example, entry 20 with
                    // 1 and 0 gives 20, or 68 when selected.
                    if (raw < 0L || raw >= (long)channel.samples.length) {
                        return Double.NaN;
                    }
                    value = channel.samples[(int) raw] * channel.minValue + channel.maxValue;
                    if (channel.selected) {
                        // Celsius to Fahrenheit after the table lookup.
                        value = 32.0 + value * 1.8;
                    }
                }
            } else if (channel.readable) {
                value = ChannelRegistry2.decodeTemperature(raw, network);
            } else {
                // The offset comes from the "trx" expression when one is set, and from maxValue
                // otherwise. With no active view, or an expression that did not parse, the result
                // is NaN.
                double scale = channel.getValue();
                double offset;
                if (channel.displayFormat != null) {
                    ValueCache view = ValueCache.activeFor(TuneUtil.signature);
                    if (view != null) {
                        // Parsed only once; ready records that the parse was attempted, even if it
                        // failed.
                        if (!channel.ready) {
                            channel.fallbackFormula = channel.displayFormat != null
                                    ? Expression.parse(channel.displayFormat) : null;
                            channel.ready = true;
                        }
                        if (channel.fallbackFormula != null) {
                            offset = channel.fallbackFormula.evalNumber(view);
                        } else {
                            offset = Double.NaN;
                        }
                    } else {
                        offset = Double.NaN;
                    }
                } else {
                    offset = channel.maxValue;
                }
                if (Double.isNaN(scale) || Double.isNaN(offset)) {
                    return Double.NaN;
                }
                // The raw bits are turned into a number according to the channel's type code
                // before scaling.
                double base = ConfigValues.asDouble(channel.length, raw);
                value = channel.dirty
                        ? (base + offset) * scale
                        : base * scale + offset;
                if (channel.selected) {
                    value = 32.0 + value * 1.8;
                }
            }
            return value;
        }
    }
}
