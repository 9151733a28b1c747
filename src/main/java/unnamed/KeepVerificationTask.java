/*
 * Saves the results of a setup verification run and, when asked, keeps a copy of that verification
 * on disk, then reports back on the main thread. The generation check drops the work if the
 * SetupRun has started a newer run. Each non-null check result is saved through VerifyRecords
 * under its own kind. Then, if keepVerification is set and isEcuChanged() is false, the settings
 * blob, a JSON record and the release name are written under the run's tune id. The outcome flag
 * travels in a PropertyCaptureTask posted to the main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import cc.mibevo.dashforge.SetupActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KeepVerificationTask implements Runnable {
    public final SetupRun setupRun;
    public final int generation;
    public final CheckResult settingsPayload;
    public final CheckResult healthPayload;
    public final CheckResult offlinePayload;
    public final boolean keepVerification;

    public KeepVerificationTask(SetupRun setupRun, int generation, CheckResult settingsPayload, CheckResult healthPayload, CheckResult offlinePayload, boolean keepVerification) {
        this.setupRun = setupRun;
        this.generation = generation;
        this.settingsPayload = settingsPayload;
        this.healthPayload = healthPayload;
        this.offlinePayload = offlinePayload;
        this.keepVerification = keepVerification;
    }

    @Override // java.lang.Runnable
    public void run() {
        // A newer run has started since this one was scheduled
        if (this.setupRun.generation != this.generation) {
            return;
        }
        CheckResult settingsResult = this.settingsPayload;
        if (settingsResult != null) {
            SetupRun verifyRun = this.setupRun;
            VerifyRecords.saveRecord(verifyRun.activity, verifyRun.ecuId, "settings", settingsResult.passed, (String) settingsResult.summary, (String) settingsResult.detail, (JSONObject) settingsResult.payload, verifyRun.releaseName);
        }
        CheckResult healthResult = this.healthPayload;
        if (healthResult != null) {
            SetupRun verifyRun2 = this.setupRun;
            // The health record is saved without a payload, unlike settings and offline.
            VerifyRecords.saveRecord(verifyRun2.activity, verifyRun2.ecuId, "health", healthResult.passed, (String) healthResult.summary, (String) healthResult.detail, null, verifyRun2.releaseName);
        }
        CheckResult offlineResult = this.offlinePayload;
        if (offlineResult != null) {
            SetupRun verifyRun3 = this.setupRun;
            VerifyRecords.saveRecord(verifyRun3.activity, verifyRun3.ecuId, "offline", offlineResult.passed, (String) offlineResult.summary, (String) offlineResult.detail, (JSONObject) offlineResult.payload, verifyRun3.releaseName);
        }
        boolean ok;
        if (this.keepVerification && !this.setupRun.isEcuChanged()) {
            SetupRun verifyRun4 = this.setupRun;
            SetupActivity activity = verifyRun4.activity;
            String uid = verifyRun4.tuneId;
            String ecuId = verifyRun4.ecuId;
            String releaseName = verifyRun4.releaseName;
            String settingsName = verifyRun4.settingsName;
            long deadline = verifyRun4.deadline;
            byte[] settingsBlob = verifyRun4.settingsBlob;
            // The interchange object comes from the settings result; if its payload is null, an
            // empty object is stored below.
            JSONObject interchange = (JSONObject) this.settingsPayload.payload;
            EcuConfig tuneFile = verifyRun4.tuneFile;
            List tuneEntries = verifyRun4.tuneEntries;
            HashMap sessionCache = verifyRun4.sessionCache;
            try {
                JSONObject record = new JSONObject();
                record.put("signature", ecuId);
                // Null release and name are written as empty strings so the keys are always
                // present.
                record.put("release", releaseName == null ? "" : releaseName);
                record.put("msqName", settingsName == null ? "" : settingsName);
                record.put("pickedAt", deadline);
                record.put("at", System.currentTimeMillis());
                record.put("app", DashForgeUtils.getAppVersionName(activity));
                record.put("geomSha", VerifyRecords.geomHash(activity, ecuId));
                record.put("codec", 2);
                record.put("interchange", interchange == null ? new JSONObject() : interchange);
                String formatKey = VerifyRecords.describeGeometry(tuneFile);
                JSONArray settings = new JSONArray();
                // Each entry becomes a compact object with one-letter keys. Entries for which
                // buildSettingEntry returns null are left out, so the count logged below can be
                // lower than tuneEntries.
                for (PacketField entry : (List<PacketField>) tuneEntries) {
                    SettingsEntry snapshot = FileScanHelper.buildSettingEntry(entry, sessionCache, formatKey);
                    if (snapshot == null) {
                        continue;
                    }
                    JSONObject setting = new JSONObject();
                    setting.put("n", snapshot.title);
                    setting.put("p", snapshot.width);
                    setting.put("o", snapshot.height);
                    setting.put("r", snapshot.path);
                    setting.put("v", snapshot.type);
                    setting.put("h", snapshot.extra);
                    // The t key is written only when true, so a reader must treat its absence as
                    // false.
                    if (snapshot.enabled) {
                        setting.put("t", true);
                    }
                    settings.put(setting);
                }
                // Set before the writes; any throw from here on reaches the catch, which resets it
                // to false.
                ok = true;
                record.put("settings", settings);
                // Files are written in the order .msq, .json, .release; if one write throws, the
                // later ones are skipped and the earlier files stay on disk.
                SyncUtil.writeBytes(new File(FileScanHelper.getKeptVerifyDir(activity), uid + ".msq"), settingsBlob);
                SyncUtil.writeBytes(new File(FileScanHelper.getKeptVerifyDir(activity), uid + ".json"), record.toString().getBytes("UTF-8"));
                SyncUtil.writeBytes(new File(FileScanHelper.getKeptVerifyDir(activity), uid + ".release"), (releaseName == null ? "" : releaseName).getBytes("UTF-8"));
                DiagnosticLog.log("VERIFY", "kept verification for " + uid + ": " + settings.length() + " settings from " + settingsName);
            } catch (Throwable e) {
                Utils.logError("keeping the verification failed: ", "VERIFY", e);
                ok = false;
            }
        } else {
            ok = false;
        }
        // Reached by every run that passed the generation check; ok is true only when all three
        // files were written.
        new Handler(Looper.getMainLooper()).post(new PropertyCaptureTask(this, ok, 2));
    }
}
