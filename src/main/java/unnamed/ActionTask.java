/*
 * Runs one of four background jobs chosen by `kind` in `run()`: applying a downloaded language
 * pack (0), fetching one cloud file into the sync state store (1), deleting lap sessions and their
 * cloud copies (2), or restoring setup picks for a definition (any other kind; the `SetupActivity`
 * constructor uses 3). The shared fields `source`, `data`, `context` and `force` hold different
 * types for each kind, and each branch casts them to what it expects. Kinds 1 to 3 hand their
 * outcome back through the activity's `runOnUiThread`. Kind 0 shows its alerts directly.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import cc.mibevo.dashforge.CloudFilesActivity;
import cc.mibevo.dashforge.LapTimerActivity;
import cc.mibevo.dashforge.SetupActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionTask implements Runnable {
    /**
     * Kind 0: the `BackgroundTask2` holding dialog and activity; kind 1: the `CloudFilesActivity`;
     * kind 2: the `DialogButtonListener`; default: the `SetupActivity`.
     */
    public final Object source;
    /**
     * Kind 0 applies the pack only when true; kind 2 deletes local sessions and cloud `lapsession`
     * items only when true; default skips installing the compiled definition when true.
     */
    public final boolean force;
    /**
     * Kind 0: downloaded body or null; kind 1: the `Context`; kind 2: the list of session ids;
     * default: the definition kind string.
     */
    public final Object data;
    /**
     * Kind 0: the `LangPack` or null; kind 1: the `LogFileEntry` naming the file; kind 2: the
     * `Context`; default: the target id passed to `checkTune`.
     */
    public final Object context;
    public final int kind;

    public ActionTask(int kind, Object source, Object data, Object context, boolean force) {
        this.kind = kind;
        this.source = source;
        this.data = data;
        this.context = context;
        this.force = force;
    }

    /**
     * Kind 3 matches no explicit case, so `run()` takes the setup-restore branch.
     */
    public ActionTask(SetupActivity activity, String sourceId, String targetId, boolean force) {
        this.kind = 3;
        this.source = activity;
        this.data = sourceId;
        this.force = force;
        this.context = targetId;
    }

    /**
     * Kind 2 routes `run()` to `deleteSessionsForSubscription` with the titles as the id list.
     */
    public ActionTask(DialogButtonListener dialog, boolean force, ArrayList sessionTitles, Context context) {
        this.kind = 2;
        this.source = dialog;
        this.force = force;
        this.data = sessionTitles;
        this.context = context;
    }

    /**
     * Applies the pack only if a body arrived, a `LangPack` exists and `force` is set. Each
     * failure shows its own message (7 or 8), and success shows message 9 with the language name.
     */
    private void runLanguageUpdateTask() {
        LangPack info = (LangPack) this.context;
        BackgroundTask2 task = (BackgroundTask2) source;
        Context context = (Context) task.context;
        LabelInfo label = (LabelInfo) task.payload;
        ((AlertDialog) task.extra).dismiss();
        Activity activity = (Activity) task.detail;
        if (activity.isFinishing()) return;
        String body = (String) data;
        // A null body means the download produced nothing, so nothing is saved.
        if (body == null) {
            LocaleManager.showAlert(activity, TuneUtil.formatText(activity, 7, label.subtitle));
            return;
        }
        if (info == null || !this.force) {
            LocaleManager.showAlert(activity, TuneUtil.formatText(activity, 8, label.subtitle));
            return;
        }
        // Name, revision and check time are stored together in one `apply()` so they stay
        // consistent.
        DashPrefs.dashPrefs(context).edit().putString("langName", (String) info.name)
                .putInt("langRev", info.revision)
                .putLong("langChecked", System.currentTimeMillis())
                .apply();
        LocaleManager.setLanguage(context, label.title);
        String languageName = (String) info.name;
        ((BackgroundTask5) task.owner).run();
        LocaleManager.showAlert(activity, TuneUtil.formatText(activity, 9, languageName));
    }

    /**
     * First deletes local sessions whose summary equals each id, but only when `force` is set. It
     * then removes matching cloud items and starts a sync when an account token exists, and
     * finally posts the local delete count to the `LapTimerActivity` UI thread.
     */
    private void deleteSessionsForSubscription(ArrayList subscriptions, Context context) {
        int deletedCount = 0;
        if (this.force) {
            Iterator it = subscriptions.iterator();
            while (it.hasNext()) {
                String sessionId = (String) it.next();
                // The summary list is reloaded for every id, so sessions deleted for an earlier id
                // are not seen again.
                ArrayList sessions = LapStorage.listSessionSummaries(context);
                Iterator iter = sessions.iterator();
                int sessionDeleted = 0;
                while (iter.hasNext()) {
                    RouteInfo route = (RouteInfo) iter.next();
                    if (sessionId.equals(route.summary)) {
                        LapStorage.deleteSession(context, route.title);
                        sessionDeleted++;
                    }
                }
                deletedCount += sessionDeleted;
            }
        }
        int i = LapTimerActivity.NONE;
        // Cloud clean-up needs a token; without one only local deletions happen.
        if (SubscriptionManager.hasToken(context)) {
            try {
                SyncUtil.ensureAuth(context);
                ServiceResponse response = SyncUtil.request(context, "GET", "/v1/sync/manifest?kinds=dash,tune,msq,log,start,laptrack,lapsession,lapbest", null, null);
                if (response.code == 200) {
                    JSONArray items = new JSONObject(new String((byte[]) response.payload, "UTF-8")).optJSONArray("items");
                    int i2 = 0;
                    // A null `items` array skips the loop entirely.
                    while (items != null) {
                        if (i2 >= items.length()) break;
                        JSONObject item = items.optJSONObject(i2);
                        if (item != null) {
                            String kind = item.optString("kind");
                            String name = item.optString("name");
                            Iterator it3 = subscriptions.iterator();
                            while (it3.hasNext()) {
                                String sessionId = (String) it3.next();
                                // For id "abc", a `lapbest` item named "abc.json.gz" always
                                // matches, while a `lapsession` item such as "s-abc-1" matches
                                // only when `force` is set.
                                boolean matchBest = "lapbest".equals(kind) && name.equals(sessionId + ".json.gz");
                                boolean matchSession = this.force && "lapsession".equals(kind) && name.contains("-" + sessionId + "-");
                                if (matchBest || matchSession) {
                                    SyncUtil.deleteItem(context, kind, name);
                                    // Stops at the first matching id, so each manifest item is
                                    // deleted at most once.
                                    break;
                                }
                            }
                        }
                        i2++;
                    }
                }
            } catch (Throwable t) {
                Utils.logWithError("cloud clean-up after deleting tracks: ", "LAP", t);
            }
        }
        if (SubscriptionManager.hasToken(context)) {
            SyncUtil.startSync(context, null);
        }
        ((LapTimerActivity) ((DialogButtonListener) source).payload2)
                .runOnUiThread(new UiTask(this, deletedCount, 2));
    }

    /**
     * Fetches the manifest entry matching the `LogFileEntry`'s kind and name, downloads it, and
     * stores it in `SyncStateStore`. It posts a null error on success or a localized message on
     * failure to `CloudFilesActivity`.
     */
    private void downloadCloudFile() {
        Context context = (Context) data;
        String name;
        JSONObject json = ((LogFileEntry) this.context).json;
        String errorMessage = null;
        boolean alreadyRunning;
        // Only one sync transfer may run at a time.
        synchronized (SyncUtil.class) {
            // Test and set happen inside one lock, so two callers cannot both see false and run at
            // once.
            alreadyRunning = SyncUtil.syncRunning;
            if (!alreadyRunning) {
                SyncUtil.syncRunning = true;
            }
        }
        if (alreadyRunning) {
            // A busy sync is reported as an error instead of waiting.
            errorMessage = TuneUtil.getStringOrFallback(context, 2533);
        } else {
            try {
                String kindStr = json.optString("kind");
                name = json.optString("name");
                if (!FileImporter.isKnownType(kindStr)) {
                    errorMessage = TuneUtil.getStringOrFallback(context, 2534);
                } else {
                    SyncUtil.ensureAuth(context);
                    ServiceResponse resp = SyncUtil.request(context, "GET", "/v1/sync/manifest?kinds=dash,tune,msq,log,start,laptrack,lapsession,lapbest", null, null);
                    if (resp.code != 200) {
                        errorMessage = resp.getLocalizedMessage(context);
                    } else {
                        JSONObject parsed = new JSONObject(new String((byte[]) resp.payload, "UTF-8"));
                        JSONArray items = parsed.optJSONArray("items");
                        JSONObject found = null;
                        // The loop ends at the first entry whose kind and name both match.
                        for (int i = 0; items != null && i < items.length() && found == null; i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item != null && kindStr.equals(item.optString("kind")) && name.equals(item.optString("name"))) {
                                found = item;
                            }
                        }
                        if (found == null) {
                            errorMessage = TuneUtil.getStringOrFallback(context, 2535);
                        } else {
                            SyncStateStore store = SyncStateStore.load(context);
                            new ArrayList<>();
                            String content = SyncUtil.downloadItem(context, kindStr, name, found, false);
                            // Null and empty content are reported as different errors (2536 and
                            // 2537), and neither is stored.
                            if (content == null) {
                                errorMessage = TuneUtil.getStringOrFallback(context, 2536);
                            } else if (content.isEmpty()) {
                                errorMessage = TuneUtil.getStringOrFallback(context, 2537);
                            } else {
                                // Keyed as kind slash name, e.g. kind "tune" and name "a.msq" give
                                // "tune/a.msq", with the manifest's version and hash.
                                store.put2(kindStr + "/" + name, found.optInt("version"), found.optString("hash"), content, -1L, -1L);
                                store.save(context);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                DiagnosticLog.log("SYNC", "fetch: " + e.getClass().getSimpleName() + " " + e.getMessage());
                errorMessage = TuneUtil.formatText(context, 2538, DiagnosticLog.userMessageFor(e));
            } finally {
                synchronized (SyncUtil.class) {
                    SyncUtil.syncRunning = false;
                }
            }
        }
        ((CloudFilesActivity) source).runOnUiThread(new TaskRunnable2(2, this, errorMessage, false));
    }

    @Override
    public void run() {
        // Every job runs on the calling thread.
        switch (kind) {
            case 0:
                runLanguageUpdateTask();
                return;
            case 1:
                downloadCloudFile();
                return;
            case 2:
                deleteSessionsForSubscription((ArrayList) data, (Context) context);
                return;
            // Restores saved picks for a definition kind: compiles the "ini" pick with its "inc:"
            // include files, installs it unless `force` is set, and checks the "msq" pick. The
            // `StageResult` is then posted with the unassigned list.
            default: {
                String kind = (String) data;
                StageResult result = new StageResult();
                Map incMap = (LinkedHashMap) result.extras;
                SetupActivity activity = (SetupActivity) source;
                // Drained before the `try` block, so the list is posted even if loading picks
                // fails.
                ArrayList unassigned = ByteText.drainUnassigned(activity);
                try {
                    LinkedHashMap picks = ByteText.loadPicks(activity, kind);
                    // `linked` records whether an "own" pick exists and is passed to the install.
                    result.linked = picks.containsKey("own");
                    for (Map.Entry entry : (Set<Map.Entry>) picks.entrySet()) {
                        // Include entries lose their 4-character prefix, e.g. "inc:common.h"
                        // becomes "common.h". Their bytes become a Latin-1 string in `incMap`,
                        // which is `result.extras`, so all includes are ready before the ini
                        // compiles.
                        if (((String) entry.getKey()).startsWith("inc:")) {
                            String key = ((String) entry.getKey()).substring(4);
                            byte[] b = ((FileData) entry.getValue()).bytes;
                            int len = ((FileData) entry.getValue()).bytes.length;
                            incMap.put(key, ByteText.latin1String(len, b));
                        }
                    }
                    FileData ini = (FileData) picks.get("ini");
                    FileData msq = (FileData) picks.get("msq");
                    if (ini != null) {
                        result.summary = ini.name;
                        result.iniBytes = ini.bytes;
                        SettingsSummary parsed = ByteText.compileDefinition(activity, ini.bytes, ini.name, kind, incMap);
                        result.definition = parsed;
                        // Install only when the definition compiled cleanly, unless the caller asked for a preview.
                        if (parsed.name == null && !this.force) {
                            try {
                                ByteText.installDefinition(activity, kind, parsed, ini.name, ini.bytes, result.linked, incMap);
                                result.passed = true;
                            } catch (Throwable e) {
                                // A failed install leaves `passed` false and puts the reason in
                                // `tip` for the UI.
                                result.tip = TuneUtil.formatText(activity, 2893, DiagnosticLog.userMessageFor(e));
                                DiagnosticLog.log("SETUP", "install failed: " + e);
                            }
                        }
                    }
                    if (msq != null) {
                        result.hint = msq.name;
                        result.msqBytes = msq.bytes;
                        // The tune check receives the target id given to the constructor.
                        result.msqCheck = ByteText.checkTune(activity, msq.name, kind, (String) this.context, msq.bytes);
                    }
                } catch (Throwable t) {
                    // Failures are logged and the result is still posted with whatever fields were
                    // filled before the error.
                    Utils.logWithError("restoring picks failed: ", "SETUP", t);
                }
                // Action code 23 tells `TaskRunnable` to deliver `unassigned` and `result` on the
                // UI thread.
                activity.runOnUiThread(new TaskRunnable(23, this, unassigned, result, false));
                return;
            }
        }
    }
}
