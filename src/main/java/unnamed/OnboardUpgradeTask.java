/*
 * Runs one of two background jobs for a DashActivity, chosen by mode. Mode 0 decides whether to
 * prompt for storage access, and posts that prompt 2.5 seconds later. It prompts only on SDK 30 or
 * later, without storage access or a granted home tree, when the user has not declined, the
 * documents folder exists and a content query finds no files under Documents/DashForge/. Any other
 * mode rebuilds onboard descriptors made with a compiler below 10, then saves the updated index.
 * After that it clears verification caches and posts a follow-up task to the activity handler.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import cc.mibevo.dashforge.DashActivity;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OnboardUpgradeTask implements Runnable {
    public final int mode;
    public final DashActivity dashActivity;
    public final Context context;

    public OnboardUpgradeTask(DashActivity dashActivity, Context context, int i) {
        this.mode = i;
        this.dashActivity = dashActivity;
        this.context = context;
    }

    @Override
    public final void run() {
        int count;
        boolean showPrompt;
        int index = 0;
        Context context = this.context;
        int defaultCompiler = 1;
        switch (this.mode) {
            case 0:
                // Any one of these three conditions means no prompt.
                if (Build.VERSION.SDK_INT < 30 || DashForgeUtils.hasStorageAccess() || DashForgeUtils.getGrantedTree(context, "home") != null) {
                    showPrompt = false;
                } else {
                    showPrompt = false;
                    // A stored homeDeclined flag suppresses the prompt; an absent key counts as
                    // not declined.
                    if (!context.getSharedPreferences("storage_grants", Context.MODE_PRIVATE).getBoolean("homeDeclined", false) && DashForgeUtils.documentsDir().isDirectory()) {
                        Cursor cursor = null;
                        try {
                            // Counts indexed files whose relative_path starts with
                            // Documents/DashForge/; a null cursor counts as zero.
                            cursor = context.getContentResolver().query(DashForgeUtils.filesUri("external"), new String[]{""}, "relative_path LIKE ?", new String[]{"Documents/DashForge/%"}, null);
                            if (cursor == null) {
                                count = 0;
                            } else {
                                count = cursor.getCount();
                            }
                        } catch (Throwable e) {
                            // -1 marks a failed query, so it is not mistaken for an empty folder
                            // and does not prompt.
                            count = -1;
                        }
                        // Close failures are ignored; if the query threw, cursor is still null and
                        // nothing is closed.
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Throwable ignored) {
                            }
                        }
                        // Only an exact zero prompts: a count of 3 or -1 leaves showPrompt false.
                        if (count == 0) {
                            showPrompt = true;
                        }
                    }
                }
                if (showPrompt) {
                    this.dashActivity.handler.postDelayed(new TaskRunnable3(10, this), 2500L);
                    return;
                }
                return;
            default:
                try {
                    JSONObject loadUserIndex = SyncUtil.loadUserIndex(context);
                    JSONArray optJSONArray = loadUserIndex.optJSONArray("descriptors");
                    // An index without a descriptors array leaves everything untouched and posts
                    // nothing.
                    if (optJSONArray == null) {
                        return;
                    }
                    int rebuilt = 0;
                    while (index < optJSONArray.length()) {
                        JSONObject optJSONObject = optJSONArray.optJSONObject(index);
                        // A missing compiler field reads as 1, so that descriptor counts as older
                        // than 10 and is rebuilt; null entries are skipped.
                        if (optJSONObject != null && optJSONObject.optInt("compiler", defaultCompiler) < 10) {
                            String optString = optJSONObject.optString("base");
                            File file = new File(SyncUtil.onboardDir(context), optString + ".ini");
                            // An empty base or a missing base.ini in the onboard folder skips the
                            // descriptor.
                            if (!optString.isEmpty() && file.isFile()) {
                                LinkedHashMap linkedHashMap = new LinkedHashMap();
                                File[] listFiles = SyncUtil.onboardDir(context).listFiles();
                                if (listFiles != null) {
                                    for (File file2 : listFiles) {
                                        // Local include files are named base.inc_name: for base
                                        // car, car.inc_Maps gives the key maps, and the contents
                                        // are read as ISO-8859-1.
                                        if (file2.getName().startsWith(optString + ".inc_")) {
                                            linkedHashMap.put(file2.getName().substring((optString + ".inc_").length()).toLowerCase(Locale.US), new String(FileUtil2.readFileBytes(file2), "ISO-8859-1"));
                                        }
                                    }
                                }
                                // Includes from FirmwareLoader only fill names not already
                                // present, compared in lowercase, so a local include file wins
                                // over the shared one.
                                for (Map.Entry entry : (Set<Map.Entry>) FirmwareLoader.listIncludes(context).entrySet()) {
                                    String lowerCase = ((String) entry.getKey()).toLowerCase(Locale.US);
                                    if (!linkedHashMap.containsKey(lowerCase)) {
                                        linkedHashMap.put(lowerCase, (String) entry.getValue());
                                    }
                                }
                                try {
                                    // The ini name comes from the descriptor's ini field,
                                    // defaulting to base plus .ini. Parsing and writing happen
                                    // before compiler is set, so a throw leaves the old value in
                                    // place.
                                    CrankingSettingsHolder settings = JsonParser.parseIni(new String(FileUtil2.readFileBytes(file), "ISO-8859-1"), optJSONObject.optString("ini", optString + ".ini"), linkedHashMap);
                                    SyncUtil.writeBundleFiles(SyncUtil.fwDir(context), optString, settings);
                                    optJSONObject.put("compiler", 10);
                                    // Flags that at least one descriptor changed and the index
                                    // must be saved.
                                    rebuilt = 1;
                                    DiagnosticLog.log("ONBOARD", "rebuilt " + optString + " with compiler 10 \u2014 its verification now needs Check again");
                                } catch (Throwable e) {
                                    // The descriptor keeps its compiler value below 10 and
                                    // qualifies again the next time this mode runs.
                                    DiagnosticLog.log("ONBOARD", "rebuilding " + optString + " failed (kept as it was): " + e);
                                }
                            }
                        }
                        index++;
                        defaultCompiler = 1;
                    }
                    if (rebuilt == 0) {
                        return;
                    }
                    // The changed index, with its new compiler values, replaces user_index.json in
                    // the fw folder through an atomic write of UTF-8 JSON.
                    TuneUtils.writeFileAtomically(new File(SyncUtil.fwDir(context), "user_index.json"), loadUserIndex.toString().getBytes("UTF-8"));
                    // Caches are cleared only after the index is saved; each VerifyRecords map is
                    // cleared while holding its own monitor.
                    SignatureVerifier.clearCache();
                    HashMap hashMap = VerifyRecords.geomHashCache;
                    synchronized (hashMap) {
                        hashMap.clear();
                    }
                    HashMap hashMap2 = VerifyRecords.jsonCache;
                    synchronized (hashMap2) {
                        hashMap2.clear();
                    }
                } catch (Throwable e) {
                    // A failure outside the per-descriptor try, such as reading or writing the
                    // index, is logged and the follow-up is not posted.
                    Utils.logWithError("upgrade check failed: ", "ONBOARD", e);
                    return;
                }
                // Reached only when at least one descriptor was rebuilt and the caches were
                // cleared.
                this.dashActivity.handler.post(new TaskRunnable3(13, this));
                return;
        }
    }
}
