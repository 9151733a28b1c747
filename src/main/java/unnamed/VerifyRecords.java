/*
 * Keeps per-tune verification records as JSON files in the app's "verify" folder, one file per
 * base name that SignatureVerifier derives from an ECU signature. saveRecord loads the current
 * record through loadRecord and starts a fresh one when the stored signature, the geomHash value
 * or codec 2 no longer match. It then stores the probe result under "probes" by kind and rewrites
 * the file. buildStatus reads the record back and grades each of the three probe kinds. jsonCache
 * and geomHashCache are shared, and every access to them synchronizes on the map itself.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import cc.mibevo.dashforge.SetupActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VerifyRecords {
    /**
     * Parsed records by base name. A null value is stored too, so a missing or unreadable file is
     * not reread until saveRecord or deleteRecord removes the entry.
     */
    public static final HashMap jsonCache = new HashMap();
    /**
     * Geometry hashes by base name; nothing in this class removes an entry, so the first hash
     * computed for a base name is reused afterwards.
     */
    public static final HashMap geomHashCache = new HashMap();
    /**
     * elapsedRealtime of the last activity seen, read by isRecentlyActive; 0 counts as never seen.
     */
    public static volatile long lastSeenAt;
    /**
     * Set when runWhenReady sends a firmware query; it is not cleared in this class.
     */
    public static volatile boolean awaitingEcu;
    public static final String[] probeKinds = {"settings", "health", "offline"};

    /**
     * Any kind other than settings or health, null included, gets the third label.
     */
    public static String kindLabel(Context context, String kind) {
        return TuneUtil.getStringOrFallback(context, "settings".equals(kind) ? 3822 : "health".equals(kind) ? 3823 : 3824);
    }

    public static File verifyDir(Context context) {
        File file = new File(context.getFilesDir(), "verify");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Runs the task at once when there is no usable connection, a tune session is active, or the
     * firmware name is already known in TuneUtil.pendingName. Otherwise it sends a one-byte query
     * chosen by the controller type and passes the task to the TaggedCallback given to send. A
     * null task is allowed on every path.
     */
    public static void runWhenReady(Runnable runnable) {
        EcuConnection ecuConnection = EcuConnection.current;
        if (ecuConnection == null || !ecuConnection.isReady() || TuneController2.isActive()) {
            if (runnable != null) {
                runnable.run();
                return;
            }
            return;
        }
        if (TuneUtil.pendingName != null) {
            if (runnable != null) {
                runnable.run();
                return;
            }
            return;
        }
        // The firmware version is not known yet: query the ECU first
        awaitingEcu = true;
        ecuConnection.send(new byte[]{TuneUtil.isTypeTwo() ? (byte) 84 : TuneUtil.isTypeThree() ? (byte) 86 : (byte) 83}, null, new TaggedCallback(13, ecuConnection, runnable));
    }

    public static File recordFile(Context context, String name) {
        return new File(verifyDir(context), name.concat(".json"));
    }

    /**
     * The cache entry goes first, so a later loadRecord rereads disk rather than returning the
     * deleted record. Besides the .json file, every file in the folder whose name starts with name
     * plus an underscore is removed, which covers report files such as "name_health.txt" from
     * saveRecord. Four name variants in the kept folder are also removed, and each failed delete
     * is ignored.
     */
    public static void deleteRecord(Context context, String name) {
        synchronized (jsonCache) {
            jsonCache.remove(name);
        }
        if (SyncUtil.isUserPrefixed(name)) {
            context.getSharedPreferences("fw_user", 0).edit().putBoolean("enabled:".concat(name), false).apply();
        }
        try {
            recordFile(context, name).delete();
        } catch (Throwable ignored) {
        }
        File[] listFiles = verifyDir(context).listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                if (file.getName().startsWith(name.concat("_"))) {
                    file.delete();
                }
            }
        }
        for (String suffix : new String[]{".json", "", ".generated.msq", ".release"}) {
            try {
                new File(FileScanHelper.getKeptVerifyDir(context), name + suffix).delete();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * No separator is placed between the five arrays; the string feeds only the geomHash input,
     * where any change to it changes the hash.
     */
    public static String describeGeometry(EcuConfig ecuConfig) {
        return ecuConfig.endian + "|" + ecuConfig.pageCount + "|" + Arrays.toString(ecuConfig.pageSizes) + Arrays.toString(ecuConfig.pageIdentifiers) + Arrays.toString(ecuConfig.pageReadCommands) + Arrays.toString(ecuConfig.pageValueWriteCommands) + Arrays.toString(ecuConfig.burnCommands);
    }

    /**
     * Serializes the decoding attributes of a setting into one line for geomHash. The tolerance
     * part appears only when hasTolerance is true and reads "stoich" for optional settings; the
     * range part appears only when reservedY is above zero.
     */
    public static String describeSetting(PacketField packetField) {
        String rangePart;
        String tolerancePart;
        StringBuilder builder = new StringBuilder().append(packetField.name).append("|").append(packetField.unit).append("|").append(packetField.category).append("|").append(packetField.unusedInt).append("|").append(packetField.byteOffset).append("|").append(packetField.encoding).append("|").append(packetField.bitShift).append("|").append(packetField.bitHigh).append("|").append(packetField.scale).append("|").append(packetField.offset).append("|").append(packetField.offsetFirst).append("|").append(packetField.dynamic).append("|").append(packetField.scaleFormula).append("|").append(packetField.offsetFormulaText).append("|").append(packetField.reservedFlag).append("|").append(packetField.kind).append("|").append(packetField.reservedFlag2).append("|");
        String[] enumLabels = packetField.enumLabels;
        StringBuilder withLabels = builder.append(enumLabels == null ? "" : Arrays.toString(enumLabels));
        if (packetField.hasTolerance()) {
            tolerancePart = "" + (packetField.optional ? "stoich" : String.valueOf(packetField.tolerance));
        } else {
            tolerancePart = "";
        }
        StringBuilder withTolerance = withLabels.append(tolerancePart);
        if (packetField.reservedY > 0.0d) {
            rangePart = "" + packetField.reservedY + "," + packetField.reservedZ;
        } else {
            rangePart = "";
        }
        return withTolerance.append(rangePart).toString();
    }

    /**
     * Returns an empty string when the base name is unknown or there is no configuration or table
     * list, and that result is not cached. Otherwise it hashes the geometry line plus one line per
     * setting with TuneUtils.sha256Hex, falling back to the hex of String.hashCode when that gives
     * null or throws. The lock is not held during the computation, so two threads may both
     * compute, and the later put wins.
     */
    public static String geomHash(Context context, String signature) {
        String baseName = SignatureVerifier.getBaseName(context, signature);
        if (baseName == null) {
            return "";
        }
        synchronized (geomHashCache) {
            String cached = (String) geomHashCache.get(baseName);
            if (cached != null) {
                return cached;
            }
        }
        LabeledValue descriptor = SignatureVerifier.resolveDescriptor(context, signature);
        List list = ConfigValues.getTableList(context, signature);
        EcuConfig database = descriptor.database;
        if (database != null && list != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(describeGeometry(database)).append('\n');
            Iterator it = list.iterator();
            while (it.hasNext()) {
                sb.append(describeSetting((PacketField) it.next())).append('\n');
            }
            String hash = null;
            try {
                hash = TuneUtils.sha256Hex(32, sb.toString().getBytes("UTF-8"));
            } catch (Throwable ignored) {
            }
            if (hash == null) {
                hash = Integer.toHexString(sb.toString().hashCode());
            }
            synchronized (geomHashCache) {
                geomHashCache.put(baseName, hash);
            }
            return hash;
        }
        return "";
    }

    /**
     * A null JSON object is treated as empty, which gives a record with defaults. Settings are
     * copied only for keys listed in settingsOrder, in that order, so a key missing from the order
     * is dropped; conv values go through optInt, which yields 0 for non-numeric entries.
     */
    public static ParsedRecord parseRecord(String signature, JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        ParsedRecord record = new ParsedRecord();
        record.signatureRaw = json.optString("signatureRaw", TuneUtil.stripBracket(signature));
        record.firmwareInfo = json.optString("firmwareInfo");
        record.label = json.optString("");
        // Only the settings probe's ecuVersion is taken from probes; the other kinds are ignored
        // here.
        JSONObject settingsProbe = json.optJSONObject("probes");
        if (settingsProbe != null) {
            settingsProbe = settingsProbe.optJSONObject("settings");
        }
        record.settingsEcuVersion = settingsProbe != null ? settingsProbe.optString("ecuVersion", "") : "";
        JSONObject settings = json.optJSONObject("settings");
        JSONArray settingsOrder = json.optJSONArray("settingsOrder");
        if (settings != null && settingsOrder != null) {
            for (int i = 0; i < settingsOrder.length(); i++) {
                String key = settingsOrder.optString(i);
                record.settings.put(key, settings.optString(key));
            }
        }
        JSONObject pcVars = json.optJSONObject("pcVars");
        if (pcVars != null) {
            Iterator<String> keys = pcVars.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                record.pcVars.put(key, pcVars.optString(key));
            }
        }
        JSONObject conv = json.optJSONObject("conv");
        if (conv != null) {
            Iterator<String> keys = conv.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                record.conversions.put(key, Integer.valueOf(conv.optInt(key)));
            }
        }
        JSONArray placed = json.optJSONArray("placed");
        if (placed != null) {
            for (int i2 = 0; i2 < placed.length(); i2++) {
                record.placed.add(placed.optString(i2));
            }
        }
        return record;
    }

    /**
     * A cached entry, even a cached null, answers without touching disk. The read loop stops at
     * the recorded length or at end of stream, and only the bytes actually read are decoded as
     * UTF-8. A missing file or any read or JSON error yields null, which is then cached.
     */
    public static JSONObject loadRecord(Context context, String name) {
        JSONObject record;
        synchronized (jsonCache) {
            if (jsonCache.containsKey(name)) {
                return (JSONObject) jsonCache.get(name);
            }
            record = null;
        }
        try {
            File file = recordFile(context, name);
            if (file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                int length = (int) file.length();
                byte[] bytes = new byte[length];
                int i = 0;
                while (i < length) {
                    int read = fileInputStream.read(bytes, i, length - i);
                    if (read <= 0) {
                        break;
                    }
                    i += read;
                }
                fileInputStream.close();
                record = new JSONObject(new String(bytes, 0, i, "UTF-8"));
            }
        } catch (Throwable ignored) {
        }
        synchronized (jsonCache) {
            jsonCache.put(name, record);
        }
        return record;
    }

    public static String probeTitle(String kind) {
        return "settings".equals(kind) ? "\u2460 Settings probe (vs MSQ)" : "health".equals(kind) ? "\u2461 Tune health (connected)" : "\u2462 Tune health (saved tune)";
    }

    /**
     * Nothing is saved when the signature has no base name or strips to empty. An existing record
     * is kept only if its signature, geometry hash and codec 2 all match; otherwise its earlier
     * probes are discarded. The report text, when given, goes to "<base>_<kind>.txt", and its path
     * is stored in the probe. For the offline kind, the stored ecuVersion is the tuneVersion from
     * extras rather than the ecuVersion argument, and extras are merged into the top level only on
     * a pass.
     */
    public static void saveRecord(SetupActivity setupActivity, String signature, String kind, boolean passed, String summary, String report, JSONObject extras, String ecuVersion) {
        String stripped = TuneUtil.stripBracket(signature);
        String baseName = SignatureVerifier.getBaseName(setupActivity, stripped);
        if (baseName == null || stripped.isEmpty()) {
            return;
        }
        try {
            String hash = geomHash(setupActivity, stripped);
            JSONObject record = loadRecord(setupActivity, baseName);
            if (record == null || !stripped.equals(record.optString("signature")) || !hash.equals(record.optString("geomSha")) || record.optInt("codec", -1) != 2) {
                record = new JSONObject();
                record.put("signature", stripped);
                record.put("geomSha", hash);
                record.put("codec", 2);
                record.put("probes", new JSONObject());
            }
            String absolutePath = "";
            if (report != null) {
                File file = new File(verifyDir(setupActivity), baseName + "_" + kind + ".txt");
                TuneUtils.writeFileAtomically(file, report.getBytes("UTF-8"));
                absolutePath = file.getAbsolutePath();
            }
            JSONObject probe = new JSONObject();
            probe.put("pass", passed);
            probe.put("", System.currentTimeMillis());
            probe.put("app", DashForgeUtils.getAppVersionName(setupActivity));
            probe.put("summary", summary == null ? "" : summary);
            probe.put("report", absolutePath);
            probe.put("ecuVersion", "offline".equals(kind) ? extras != null ? extras.optString("tuneVersion", "") : "" : ecuVersion != null ? ecuVersion : "");
            record.getJSONObject("probes").put(kind, probe);
            if (passed && extras != null) {
                Iterator<String> keys = extras.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    record.put(key, extras.get(key));
                }
            }
            // Dropping the cache entry before writing makes the next loadRecord read the new file;
            // a failed write is only logged, and the caller is not told.
            synchronized (jsonCache) {
                jsonCache.remove(baseName);
            }
            try {
                TuneUtils.writeFileAtomically(recordFile(setupActivity, baseName), record.toString().getBytes("UTF-8"));
            } catch (Throwable th) {
                Utils.logWithError("save failed: ", "VERIFY", th);
            }
            DiagnosticLog.log("VERIFY", baseName + " " + kind + " " + (passed ? "PASS" : "FAIL") + "" + summary);
        } catch (Throwable th2) {
            Utils.logWithError("record failed: ", "VERIFY", th2);
        }
    }

    /**
     * Maps each base name whose .json file loads to the signature stored in it. The name is the
     * file name minus its 5-character ".json" suffix, and entries follow the listFiles order,
     * which File does not define.
     */
    public static LinkedHashMap listRecordSignatures(Activity activity) {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        File[] listFiles = verifyDir(activity).listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                if (file.getName().endsWith(".json")) {
                    String name = file.getName().substring(0, file.getName().length() - 5);
                    JSONObject record = loadRecord(activity, name);
                    if (record != null) {
                        linkedHashMap.put(name, record.optString("signature"));
                    }
                }
            }
        }
        return linkedHashMap;
    }

    /**
     * Reads the whole file whose path is in the entry's label, such as the report path that
     * buildStatus copies from a probe; returns null for no entry, no path or any read error.
     */
    public static String readMsqText(EventRecord eventRecord) {
        if (eventRecord == null) {
            return null;
        }
        String path = eventRecord.label;
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            File file = new File(eventRecord.label);
            FileInputStream fileInputStream = new FileInputStream(file);
            int length = (int) file.length();
            byte[] bytes = new byte[length];
            int i = 0;
            while (i < length) {
                int read = fileInputStream.read(bytes, i, length - i);
                if (read <= 0) {
                    break;
                }
                i += read;
            }
            fileInputStream.close();
            return new String(bytes, 0, i, "UTF-8");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True within 20 seconds of lastSeenAt: with lastSeenAt at 100000 ms and a clock of 115000 ms,
     * the gap is 15000, so it returns true.
     */
    public static boolean isRecentlyActive() {
        long seenAt = lastSeenAt;
        return seenAt != 0 && SystemClock.elapsedRealtime() - seenAt < 20000;
    }

    /**
     * Collects one readable message for each reason the settings comparison falls short. The
     * reasons are a tune file flagged by isDashForgeExport, a signature mismatch, partly read
     * pages, fewer than 200 compared settings (150 gives "only 150 settings compared"), no matched
     * table, remaining differences, a failing self-test, or no reported firmware version.
     */
    public static ArrayList collectIssues(String signature, SettingsProfile tuneFile, RetryingSink retryingSink, ArrayList incompletePages, BaselineTable selfTest) {
        ArrayList issues = new ArrayList();
        if (DashForgeUtils.isDashForgeExport(tuneFile.author, tuneFile.tuneComment)) {
            issues.add("this MSQ was made by DashForge, so it can't check the app \u2014 save one from your tuning software");
        }
        String stripped = TuneUtil.stripBracket(signature);
        // The trimmed MSQ signature must equal the bracket-stripped one; an empty stripped
        // signature counts as a mismatch.
        if (stripped.isEmpty() || !stripped.equals(tuneFile.signature.trim())) {
            issues.add("the MSQ's signature (" + tuneFile.signature + "" + stripped + ")");
        }
        if (incompletePages != null && !incompletePages.isEmpty()) {
            issues.add(incompletePages.size() + " page(s) didn't read in full");
        }
        if (retryingSink.attempts < 200) {
            issues.add("only " + retryingSink.attempts + " settings compared (needs 200)");
        }
        if (retryingSink.length < 1) {
            issues.add("no table matched");
        }
        if (retryingSink.getRemaining() > 0) {
            issues.add(retryingSink.isDegraded() ? "the MSQ doesn't match the ECU (" + retryingSink.getRemaining() + " differences) \u2014 save a fresh MSQ from your tuning software" : retryingSink.getRemaining() + " setting(s) decode differently from the MSQ");
        }
        if (selfTest != null && !selfTest.hasNoMismatches()) {
            issues.add("encode/decode self-test: ".concat(selfTest.summary()));
        }
        if (TuneUtil.pendingName == null || TuneUtil.pendingName.isEmpty()) {
            issues.add("the ECU didn't report its firmware version \u2014 reconnect and run it again");
        }
        return issues;
    }

    /**
     * Every probe kind gets a placeholder entry with type 0 before any early return, so callers
     * find all three kinds even with no base name or no record. hasPrimary and title are set only
     * once a base name is known, and acknowledged becomes true when the stored record is stale.
     */
    public static ChecklistState buildStatus(Context context, String signature) {
        ChecklistState checklistState = new ChecklistState();
        checklistState.summary = TuneUtil.stripBracket(signature);
        String baseName = SignatureVerifier.getBaseName(context, checklistState.summary);
        for (String kind : probeKinds) {
            EventRecord eventRecord = new EventRecord();
            eventRecord.type = 0;
            eventRecord.category = "";
            eventRecord.action = "";
            eventRecord.label = "";
            checklistState.itemStates.put(kind, eventRecord);
        }
        if (baseName == null) {
            return checklistState;
        }
        checklistState.title = baseName;
        checklistState.hasPrimary = true;
        JSONObject record = loadRecord(context, baseName);
        if (record == null) {
            return checklistState;
        }
        // The record only counts if it was made for the current signature and table geometry
        boolean current = checklistState.summary.equals(record.optString("signature")) && geomHash(context, checklistState.summary).equals(record.optString("geomSha")) && record.optInt("codec", -1) == 2;
        checklistState.acknowledged = !current;
        JSONObject probes = record.optJSONObject("probes");
        JSONObject settingsProbe = probes != null ? probes.optJSONObject("settings") : null;
        checklistState.secondaryLabel = settingsProbe != null ? settingsProbe.optString("ecuVersion", "") : null;
        boolean connectedToSame = EcuConnection.isConnected() && TuneUtil.stripBracket(TuneUtil.getSignatureForDisplay(context)).equals(checklistState.summary);
        if (connectedToSame) {
            checklistState.primaryLabel = TuneUtil.pendingName;
        }
        // While the app is connected to an ECU with this same signature, the live firmware name is
        // compared; otherwise the version stored by the last settings probe is used.
        String currentVersion = connectedToSame ? checklistState.primaryLabel : checklistState.secondaryLabel;
        for (String kind : probeKinds) {
            JSONObject probe = probes != null ? probes.optJSONObject(kind) : null;
            if (probe != null) {
                EventRecord eventRecord = (EventRecord) checklistState.itemStates.get(kind);
                String probeVersion = probe.optString("ecuVersion", "");
                boolean sameVersion = currentVersion != null && !currentVersion.isEmpty() && currentVersion.equals(probeVersion);
                if (probe.optBoolean("pass") && current && !sameVersion) {
                    checklistState.hasSecondary = true;
                }
                // Type is 1 for a current record with a pass at the same firmware version, 2 for a
                // current record with a failure, and 3 for a stale record or for a pass recorded
                // on a different or unknown version. For example, a pass saved at version A and
                // read while the ECU reports B gives 3 and sets hasSecondary.
                eventRecord.type = (current && (!probe.optBoolean("pass") || sameVersion)) ? probe.optBoolean("pass") ? 1 : 2 : 3;
                eventRecord.timestamp = probe.optLong("");
                eventRecord.category = probe.optString("app");
                eventRecord.action = probe.optString("summary");
                eventRecord.label = probe.optString("report");
            }
        }
        return checklistState;
    }

    /**
     * Builds a full fresh status on each call and leaves the verdict to allSatisfied.
     */
    public static boolean isVerified(Context context, String signature) {
        return buildStatus(context, signature).allSatisfied();
    }
}
