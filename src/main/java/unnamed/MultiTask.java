package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MultiTask implements ScopedProviderDelegate, TuneSource, DataSink, ValueCallback2, BillingListener, ResultListener4, ErrorCallback, Receiver {
    public final int kind;

    public MultiTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void onResult(String str) {
        if (str != null) {
            DiagnosticLog.log("AUTOTUNE", "resync: ".concat(str));
        }
    }

    @Override
    public void onMessage(String str) {
    }

    @Override
    public DataStream getSource() {
        return null;
    }

    @Override
    public void onData(byte[] bytes, boolean z) {
    }

    @Override
    public void onText(String str) {
    }

    @Override
    public void onValue(double value) {
        OutsideTemperature.sensorTemp = value;
        OutsideTemperature.sensorTime = SystemClock.elapsedRealtime();
        if (!OutsideTemperature.fetchInProgress) {
            OutsideTemperature.fetchInProgress = true;
            DiagnosticLog.log("NAV", "outside temperature " + Math.round(value) + "°C — sending it to the head unit");
        }
    }

    @Override
    public void onResult(Response response) {
        switch (this.kind) {
            default:
                PlayBilling.deliver(response);
                return;
            case 16:
                PlayBilling.deliver(response);
                return;
        }
    }

    @Override
    public Object get() {
        switch (this.kind) {
            default:
                MultiTask clock = new MultiTask(22);
                HashMap hashMap = new HashMap();
                Priority priority = Priority.DEFAULT;
                Set set = Collections.EMPTY_SET;
                if (set != null) {
                    hashMap.put(priority, new ConfigValue(30000L, 86400000L, set));
                    Priority priority2 = Priority.HIGHEST;
                    if (set != null) {
                        hashMap.put(priority2, new ConfigValue(1000L, 86400000L, set));
                        Priority priority3 = Priority.VERY_LOW;
                        if (set != null) {
                            JobConstraint[] values = {JobConstraint.DEVICE_IDLE};
                            Set unmodifiableSet = Collections.unmodifiableSet(new HashSet(Arrays.asList(values)));
                            if (unmodifiableSet != null) {
                                hashMap.put(priority3, new ConfigValue(86400000L, 86400000L, unmodifiableSet));
                                if (hashMap.keySet().size() < Priority.values().length) {
                                    DatabaseMapper.throwIllegalState("Not all priorities have been configured");
                                    return null;
                                }
                                new HashMap();
                                return new SchedulerConfig(clock, hashMap);
                            }
                            DatabaseMapper.throwNullPointer("Null flags");
                        } else {
                            DatabaseMapper.throwNullPointer("Null flags");
                        }
                    } else {
                        DatabaseMapper.throwNullPointer("Null flags");
                    }
                } else {
                    DatabaseMapper.throwNullPointer("Null flags");
                }
                return null;
            case 1:
                return new ExecutorWrapper(Executors.newSingleThreadExecutor());
        }
    }

    @Override
    public String getName() {
        return "offline";
    }

    @Override
    public void onBillingSetupFinished(ApiResponse apiResponse) {
        BillingHelper.runOnMain(new BackgroundTask5(26, apiResponse));
    }

    @Override
    public void onBillingServiceDisconnected() {
        BillingHelper.runOnMain(new BackgroundTask6(6));
    }

    public long now() {
        switch (this.kind) {
            default:
                return System.currentTimeMillis();
            case 20:
                return SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onError(Exception exc) {
        DiagnosticLog.log("UPDATE", "Play: completeUpdate failed (" + exc.getClass().getSimpleName() + ")");
    }

    public Object loadData(Context context, EcuConfig ecuConfig) throws IOException, JSONException {
        String profileName;
        ArrayList<DataChannel> parseChannels;
        ArrayList<DataChannel> channels;
        boolean isMs3;
        String alias;
        Object result = null;
        switch (this.kind) {
            case 2:
                JSONObject consJson = FirmwareLoader2.readJson(context, ecuConfig.profileName + ".cons.json");
                if (consJson != null) {
                    JSONArray consArray = consJson.optJSONArray("cons");
                    if (consArray != null) {
                        HashMap symbols = new HashMap();
                        JSONObject symsObject = consJson.optJSONObject("syms");
                        if (symsObject != null) {
                            Iterator<String> keys = symsObject.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                JSONArray symArray = symsObject.optJSONArray(key);
                                if (symArray != null) {
                                    String[] values = new String[symArray.length()];
                                    for (int i = 0; i < symArray.length(); i++) {
                                        values[i] = symArray.optString(i);
                                    }
                                    symbols.put(key, values);
                                }
                            }
                        }
                        ArrayList fields = new ArrayList(consArray.length());
                        for (int index = 0; index < consArray.length(); index++) {
                            JSONObject fieldJson = consArray.getJSONObject(index);
                            PacketField packetField = new PacketField();
                            packetField.category = "";
                            packetField.scale = 1.0d;
                            packetField.offset = 0.0d;
                            packetField.tolerance = Double.NaN;
                            packetField.minBound = Double.NaN;
                            packetField.maxBound = Double.NaN;
                            packetField.typeCode = -1;
                            packetField.name = fieldJson.optString("n");
                            packetField.unit = fieldJson.optString("c");
                            packetField.unusedInt = fieldJson.optInt("pg", -1);
                            packetField.byteOffset = fieldJson.optInt("o", -1);
                            int encoding = ConfigValues.parseDataTypeCode(fieldJson.optString("t", "U16"));
                            packetField.encoding = encoding;
                            if (encoding != -1) {
                                if ("bits".equals(packetField.unit)) {
                                    JSONArray bitsArray = fieldJson.optJSONArray("b");
                                    packetField.bitShift = bitsArray != null ? bitsArray.optInt(0, 0) : 0;
                                    packetField.bitHigh = bitsArray != null ? bitsArray.optInt(1, 0) : 0;
                                    JSONArray labelsArray = fieldJson.optJSONArray("l");
                                    if (labelsArray != null) {
                                        packetField.enumLabels = new String[labelsArray.length()];
                                        for (int i = 0; i < labelsArray.length(); i++) {
                                            packetField.enumLabels[i] = labelsArray.optString(i);
                                        }
                                    }
                                    packetField.reserved = fieldJson.optInt("lp", 0) != 0;
                                } else {
                                    packetField.scale = fieldJson.optDouble("s", 1.0d);
                                    packetField.offset = fieldJson.optDouble("tr", 0.0d);
                                    packetField.dynamic = fieldJson.optInt("cp", 0) != 0;
                                    packetField.offsetFirst = fieldJson.optInt("fm", 0);
                                    if ("array".equals(packetField.unit)) {
                                        packetField.category = fieldJson.optString("sh", "");
                                    }
                                    packetField.scaleFormula = FirmwareLoader2.optStringOrNull("sx", fieldJson);
                                    packetField.offsetFormula = FirmwareLoader2.optStringOrNull("ux", fieldJson);
                                    packetField.offsetFormulaText = FirmwareLoader2.optStringOrNull("trx", fieldJson);
                                    packetField.reservedY = fieldJson.optDouble("cs", 0.0d);
                                    packetField.reservedZ = fieldJson.optDouble("ct", 0.0d);
                                    if (!(packetField.reservedY > 0.0d)) {
                                        packetField.reservedY = 0.0d;
                                        packetField.reservedZ = 0.0d;
                                    }
                                    Object lambda = fieldJson.opt("lam");
                                    if ("stoich".equals(lambda)) {
                                        packetField.optional = true;
                                    } else if ((lambda instanceof Number) && ((Number) lambda).doubleValue() > 0.0d) {
                                        packetField.tolerance = ((Number) lambda).doubleValue();
                                    }
                                }
                                packetField.reservedFlag = fieldJson.optInt("ns", 0) != 0;
                                packetField.minBound = fieldJson.optDouble("lo", Double.NaN);
                                packetField.maxBound = fieldJson.optDouble("hi", Double.NaN);
                                packetField.minFormula = FirmwareLoader2.optStringOrNull("lox", fieldJson);
                                packetField.maxFormula = FirmwareLoader2.optStringOrNull("hix", fieldJson);
                                packetField.typeCode = fieldJson.optInt("d", -1);
                                packetField.kind = fieldJson.optInt("u", 0);
                                packetField.reservedFlag2 = fieldJson.optInt("um", 0) != 0;
                                if (packetField.unusedInt >= 1) {
                                    int byteOffset = packetField.byteOffset;
                                    if (packetField.byteOffset >= 0) {
                                        long elementCount = "array".equals(packetField.unit) ? ConfigValues.parseDimensionProduct(packetField.category) : 1;
                                        if (elementCount <= 65536) {
                                            int pageSize = EcuConfig.pageSize(ecuConfig, packetField.unusedInt);
                                            // Skip fields that would run past the end of their page
                                            if (pageSize > 0 && byteOffset + (elementCount * ConfigValues.sizeOfDataType(packetField.encoding)) > pageSize) {
                                                continue;
                                            }
                                            fields.add(packetField);
                                        }
                                    }
                                }
                            }
                        }
                        return new ListMapPair(fields, symbols);
                    }
                    return null;
                }
                return null;
            case 3:
                JSONObject curvesJson = FirmwareLoader2.readJson(context, ecuConfig.profileName + ".curves.json");
                JSONArray curvesArray = curvesJson == null ? null : curvesJson.optJSONArray("curves");
                if (curvesArray != null) {
                    ArrayList curves = new ArrayList(curvesArray.length());
                    for (int index = 0; index < curvesArray.length(); index++) {
                        JSONObject curveJson = curvesArray.getJSONObject(index);
                        Profile curve = new Profile();
                        curve.title = curveJson.optString("t");
                        curve.xChannel = curveJson.optString("x");
                        curve.yChannel = curveJson.optString("y");
                        curve.xCondition = FirmwareLoader2.optStringOrNull("xc", curveJson);
                        curve.xLabel = FirmwareLoader2.optStringOrNull("xl", curveJson);
                        curve.yLabel = FirmwareLoader2.optStringOrNull("yl", curveJson);
                        curve.enabled = FirmwareLoader2.optStringOrNull("en", curveJson);
                        curve.id = FirmwareLoader2.optStringOrNull("id", curveJson);
                        curve.visibility = FirmwareLoader2.optStringOrNull("vi", curveJson);
                        if (curve.xChannel.length() > 0 && curve.yChannel.length() > 0) {
                            curves.add(curve);
                        }
                    }
                    ArrayList titles = new ArrayList();
                    Iterator it = curves.iterator();
                    while (it.hasNext()) {
                        titles.add(((Profile) it.next()).title);
                    }
                    ArrayList uniqueTitles = JsonParser.makeUnique(titles, Collections.EMPTY_LIST);
                    for (int i = 0; i < curves.size(); i++) {
                        ((Profile) curves.get(i)).title = (String) uniqueTitles.get(i);
                        ((Profile) curves.get(i)).link();
                    }
                    return curves;
                }
                return null;
            case 4:
                JSONObject groupsJson = FirmwareLoader2.readJson(context, ecuConfig.profileName + ".groups.json");
                JSONArray groupsArray = groupsJson == null ? null : groupsJson.optJSONArray("groups");
                if (groupsArray != null) {
                    ArrayList groups = new ArrayList(groupsArray.length());
                    for (int index = 0; index < groupsArray.length(); index++) {
                        JSONObject groupJson = groupsArray.getJSONObject(index);
                        EntryGroup entryGroup = new EntryGroup(groupJson.optString("t"));
                        ArrayList entries = entryGroup.subItems;
                        entryGroup.note = FirmwareLoader2.optStringOrNull("r", groupJson);
                        JSONArray valuesArray = groupJson.optJSONArray("v");
                        if (valuesArray != null) {
                            for (int i = 0; i < valuesArray.length(); i++) {
                                entryGroup.items.add(valuesArray.optString(i));
                            }
                        }
                        JSONArray fieldsArray = groupJson.optJSONArray("f");
                        if (fieldsArray != null) {
                            for (int i = 0; i < fieldsArray.length(); i++) {
                                JSONObject entryJson = fieldsArray.getJSONObject(i);
                                LabeledEntry entry = entryJson.optInt("h", 0) != 0 ? new LabeledEntry(entryJson.optString("l"), null) : new LabeledEntry(entryJson.optString("l"), entryJson.optString("c"));
                                entry.enabled = entryJson.optInt("ro", 0) != 0;
                                entry.title = FirmwareLoader2.optStringOrNull("en", entryJson);
                                entry.summary = FirmwareLoader2.optStringOrNull("vi", entryJson);
                                entries.add(entry);
                            }
                        }
                        if (!entries.isEmpty()) {
                            groups.add(entryGroup);
                        }
                    }
                    return groups;
                }
                return null;
            case 5:
                JSONObject helpJson = FirmwareLoader2.readJson(context, ecuConfig.profileName + ".help.json");
                if (helpJson != null) {
                    return helpJson.optJSONObject("help");
                }
                return null;
            case 6:
                JSONObject menuJson = FirmwareLoader2.readJson(context, ecuConfig.profileName + ".menu.json");
                JSONArray menuArray = menuJson == null ? null : menuJson.optJSONArray("menu");
                if (menuArray != null) {
                    ArrayList menus = new ArrayList();
                    for (int index = 0; index < menuArray.length(); index++) {
                        JSONObject menuItemJson = menuArray.getJSONObject(index);
                        NamedList2 menu = new NamedList2();
                        ArrayList menuItems = menu.items;
                        menu.name = menuItemJson.optString("t");
                        MenuParser.parseItems(menuItemJson.optJSONArray("items"), menuItems);
                        if (!menuItems.isEmpty()) {
                            menus.add(menu);
                        }
                    }
                    if (!menus.isEmpty()) {
                        result = menus;
                    }
                }
                return result;
            case 7:
                JSONObject tablesJson = FirmwareLoader2.readJson(context, ecuConfig.profileName + ".tables.json");
                JSONArray tablesArray = tablesJson == null ? null : tablesJson.optJSONArray("tables");
                if (tablesArray != null) {
                    ArrayList tables = new ArrayList(tablesArray.length());
                    for (int index = 0; index < tablesArray.length(); index++) {
                        JSONObject tableJson = tablesArray.getJSONObject(index);
                        LinkedRule table = new LinkedRule();
                        table.title = tableJson.optString("t");
                        table.zChannel = tableJson.optString("z");
                        table.xChannel = tableJson.optString("x");
                        table.yChannel = tableJson.optString("y");
                        table.xCondition = FirmwareLoader2.optStringOrNull("xc", tableJson);
                        table.yCondition = FirmwareLoader2.optStringOrNull("yc", tableJson);
                        table.enabled = FirmwareLoader2.optStringOrNull("en", tableJson);
                        table.id = FirmwareLoader2.optStringOrNull("id", tableJson);
                        table.visibility = FirmwareLoader2.optStringOrNull("vi", tableJson);
                        table.m3Condition = FirmwareLoader2.optStringOrNull("m3", tableJson);
                        if (table.zChannel.length() > 0 && table.xChannel.length() > 0 && table.yChannel.length() > 0) {
                            tables.add(table);
                        }
                    }
                    ArrayList tableTitles = new ArrayList();
                    Iterator tableIterator = tables.iterator();
                    while (tableIterator.hasNext()) {
                        tableTitles.add(((LinkedRule) tableIterator.next()).title);
                    }
                    ArrayList uniqueTableTitles = JsonParser.makeUnique(tableTitles, Collections.EMPTY_LIST);
                    for (int i = 0; i < tables.size(); i++) {
                        ((LinkedRule) tables.get(i)).title = (String) uniqueTableTitles.get(i);
                    }
                    return tables;
                }
                return null;
            default:
                if (ecuConfig == null) {
                    profileName = null;
                } else {
                    profileName = ecuConfig.profileName;
                }
                if (profileName != null) {
                    try {
                        parseChannels = ChannelRegistry.parseChannels(context, profileName, (ecuConfig.isLittleEndian() || ecuConfig.isMs1Dialect()) ? false : true, ecuConfig.isMs1Dialect(), ecuConfig.isRusefi());
                    } catch (Exception e) {
                        DiagnosticLog.log("FW", profileName + ".och.json couldn't be read (" + e + ") — the curated channels instead");
                        parseChannels = null;
                    }
                } else {
                    parseChannels = null;
                }
                if (parseChannels != null && !parseChannels.isEmpty()) {
                    channels = parseChannels;
                } else {
                    channels = ChannelRegistry.getBuiltinChannels();
                }
                if (profileName != null) {
                    for (DataChannel dataChannel : channels) {
                        String channelName = dataChannel.name;
                        synchronized (DashForgeUtils.class) {
                            if (channelName == null) {
                                alias = null;
                            } else {
                                DashForgeUtils.loadAliasData(context, profileName);
                                HashMap aliasMap = DashForgeUtils.aliasMap;
                                if (aliasMap == null) {
                                    alias = null;
                                } else {
                                    alias = (String) aliasMap.get(channelName);
                                }
                            }
                        }
                        if ("\u0000hidden".equals(alias)) {
                            dataChannel.hidden = true;
                            dataChannel.label = null;
                        } else {
                            dataChannel.hidden = dataChannel.hdFlag;
                            dataChannel.label = alias;
                        }
                        dataChannel.unit = DashForgeUtils.resolveAlias(context, profileName, dataChannel.name);
                    }
                }
                if (profileName != null && !SyncUtil.stripUserPrefix(profileName).startsWith("MS3")) {
                    isMs3 = false;
                } else {
                    isMs3 = true;
                }
                channels.addAll(ChannelRegistry.getDefaultChannels(isMs3));
                if (isMs3) {
                    Iterator<DataChannel> channelIterator = channels.iterator();
                    while (true) {
                        if (channelIterator.hasNext()) {
                            if ("vss".equals(channelIterator.next().name)) {
                                break;
                            }
                        } else {
                            channels.add(ChannelRegistry.newChannel("vss", "Speed (VSS)", "m/s"));
                            break;
                        }
                    }
                }
                if (profileName != null) {
                    try {
                        JSONObject labels = null;
                        JSONObject dlogJson = FirmwareLoader2.readJson(context, profileName + ".dlog.json");
                        if (dlogJson != null) {
                            labels = dlogJson.optJSONObject("labels");
                        }
                        if (labels != null) {
                            for (DataChannel dataChannel : channels) {
                                String label = labels.optString(dataChannel.name, "");
                                if (!label.isEmpty()) {
                                    dataChannel.shortName = label;
                                }
                            }
                        }
                    } catch (Exception e) {
                        DiagnosticLog.log("FW", profileName + ".dlog.json couldn't be read (" + e + ")");
                    }
                }
                return new ItemIndex(channels);
        }
    }
}
