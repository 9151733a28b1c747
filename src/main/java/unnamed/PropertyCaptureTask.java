/*
 * Runnable whose job is picked by kind. Kind 0 collects getprop output and the System, Global and
 * Secure settings into one sorted map for NightFinderActivity, writes it to a snapshot file, then
 * posts the map to the UI thread. Kind 1 asks PlusUpgrade for a refresh, hands any result to the
 * main looper, and clears PlusUpgrade.refreshInFlight whenever nothing is posted. Other kinds
 * finish a KeepVerificationTask's SetupRun: they pick a verdict from its cached, pending and saved
 * checks, build the PackageRecord for it, and pass it to finish.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import cc.mibevo.dashforge.NightFinderActivity;
import cc.mibevo.dashforge.SetupActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Runnable for three jobs: saving a capture of system properties and settings,
// asking for a Plus upgrade, and finishing a setup verification run.
public final class PropertyCaptureTask implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Its use depends on kind: it chooses the snapshot file in kind 0, is passed to
     * requestProRefresh in kind 1, and becomes SetupRun.fullReset in the setup case.
     */
    public final boolean exportRaw;
    public PropertyCaptureTask(Object obj, boolean z, int i) {
        this.kind = i;
        this.target = obj;
        this.exportRaw = z;
    }
    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                NightFinderActivity nightFinderActivity = (NightFinderActivity) this.target;
                int i = NightFinderActivity.DEFAULT_FLAGS;
                // TreeMap keeps keys sorted, so the file and the posted map list entries in key
                // order. getprop keys carry the "prop " prefix, and the provider reads are tagged
                // "sys", "glob" and "sec".
                TreeMap map = new TreeMap();
                try {
                    // Error output is merged into the same stream. Its lines are dropped unless
                    // they happen to match the pattern.
                    Process start = new ProcessBuilder("/system/bin/getprop").redirectErrorStream(true).start();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(start.getInputStream()));
                    // Group 1 is a non-empty bracketed name and group 2 a possibly empty bracketed
                    // value. For example, the line "[a.b]: [1]" stores key "prop a.b" with value
                    // "1"; lines without this shape are skipped.
                    Pattern compile = Pattern.compile("\\[(.+?)\\]:\\s*\\[(.*?)\\]");
                    for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                        Matcher matcher = compile.matcher(line);
                        if (matcher.find()) {
                            map.put("prop " + matcher.group(1), matcher.group(2));
                        }
                    }
                    bufferedReader.close();
                    start.waitFor();
                } catch (Throwable th) {
                    DiagnosticLog.log("NIGHT", "reading system properties failed: " + th);
                }
                nightFinderActivity.readProviderInto(map, Settings.System.CONTENT_URI, "sys");
                nightFinderActivity.readProviderInto(map, Settings.Global.CONTENT_URI, "glob");
                nightFinderActivity.readProviderInto(map, Settings.Secure.CONTENT_URI, "sec");
                File file = nightFinderActivity.snapshotFile(this.exportRaw);
                DataOutputStream dataOutputStream = null;
                try {
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                    // The file layout is an entry count, then for each entry the key and then the
                    // value. Each string is written as a big-endian int byte length followed by
                    // its UTF-8 bytes, or as -1 when it is null. For example, "prop x" is written
                    // as length 6 followed by 6 bytes.
                    dataOutputStream.writeInt(map.size());
                    Iterator iterator = map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        String key = (String) entry.getKey();
                        if (key == null) {
                            dataOutputStream.writeInt(-1);
                        } else {
                            byte[] bytes = key.getBytes("UTF-8");
                            dataOutputStream.writeInt(bytes.length);
                            dataOutputStream.write(bytes);
                        }
                        String str = (String) entry.getValue();
                        if (str == null) {
                            dataOutputStream.writeInt(-1);
                        } else {
                            byte[] bytes2 = str.getBytes("UTF-8");
                            dataOutputStream.writeInt(bytes2.length);
                            dataOutputStream.write(bytes2);
                        }
                    }
                    dataOutputStream.flush();
                } catch (Throwable th4) {
                    DiagnosticLog.log("NIGHT", "saving a capture failed: " + th4);
                    file.delete();
                } finally {
                    // Close errors are ignored so they cannot skip the UI post that follows.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (Throwable th2) {
                        }
                    }
                }
                nightFinderActivity.runOnUiThread(new BackgroundTask7(18, (Object) this, (Object) map));
                return;
            case 1:
                Context context = (Context) this.target;
                boolean z = this.exportRaw;
                ApiResult requestProRefresh;
                try {
                    requestProRefresh = PlusUpgrade.requestProRefresh(context, z);
                } catch (Throwable th5) {
                    // refreshInFlight is cleared on both paths that post nothing: an exception
                    // here and a null result below.
                    PlusUpgrade.refreshInFlight = false;
                    DiagnosticLog.log("ENT", "Plus upgrade: not asked (" + th5.getClass().getSimpleName() + ")");
                    return;
                }
                if (requestProRefresh == null) {
                    PlusUpgrade.refreshInFlight = false;
                    return;
                } else {
                    // The result is passed to the main thread through a Handler on the main
                    // looper, bundled with this task.
                    new Handler(Looper.getMainLooper()).post(new BackgroundTask7(25, this, requestProRefresh));
                    return;
                }
            default:
                KeepVerificationTask verificationRequest = (KeepVerificationTask) this.target;
                SetupRun setupRun = verificationRequest.setupRun;
                // A cancelled run or a lost link ends here, without calling finish and without
                // touching any stage state.
                if (setupRun.cancelled || setupRun.linkLost) {
                    return;
                }
                // The flag on every stage state is cleared before the verdict is worked out.
                for (Object stageState : setupRun.stageStates.values()) {
                    ((TuneCellValue) stageState).flag = false;
                }
                setupRun.fullReset = this.exportRaw;
                String onlyStage = setupRun.onlyStage;
                SetupActivity setupActivity = setupRun.activity;
                ChecklistState checklistState = VerifyRecords.buildStatus(setupActivity, setupRun.ecuId);
                PackageRecord result = setupRun.result;
                // A verdict is built only when the run has no result yet and the checklist is not
                // fully satisfied.
                if (result == null && !checklistState.allSatisfied()) {
                    CheckResult checkResult = setupRun.cachedCheck;
                    // The checks are tried in order: cachedCheck unless it is null or stale, then
                    // pendingCheck unless it is null or stale, then savedCheck unless it is stale.
                    // For example, a stale cached check with a fresh pending check yields the
                    // pending one.
                    CheckResult verdict = (checkResult == null || checkResult.stale) ? setupRun.pendingCheck : checkResult;
                    if (verdict == null || verdict.stale) {
                        verdict = setupRun.savedCheck;
                        if (verdict != null && verdict.stale) {
                            verdict = null;
                        }
                    }
                    // The key names whichever check won. It is used only in the branch below where
                    // a verdict exists.
                    String key = verdict == checkResult ? "settings" : verdict == setupRun.pendingCheck ? "health" : "offline";
                    if (verdict == null) {
                        // Code 9 is used only when there is neither a stage filter nor a cached
                        // check; otherwise the code is 1.
                        int code = (onlyStage == null && checkResult == null) ? 9 : 1;
                        // A non-null checkResult reaching this branch must be stale, because a
                        // fresh one would have become the verdict. So text 3819 covers a stale
                        // cached check, 3818 covers a missing one, and 3817 a single-stage run.
                        if (onlyStage != null) {
                            PackageRecord verificationRecord = new PackageRecord(code, setupRun.resolveText(3817, VerifyRecords.kindLabel(setupActivity, onlyStage)));
                            // The fallback text is chosen by stage name. Any name other than
                            // "settings" or "health" gets the saved-copy sentence.
                            verificationRecord.label = setupRun.formatString(3817, "settings".equals(onlyStage) ? "Your settings match your tune" : "health".equals(onlyStage) ? "The tune reads cleanly from the ECU" : "A saved copy reads back the same");
                            result = verificationRecord;
                        } else if (checkResult == null) {
                            result = setupRun.makeResult(code, 3818);
                        } else {
                            result = setupRun.makeResult(code, 3819);
                        }
                    } else {
                        String str2 = (String) verdict.detail;
                        PackageRecord verificationRecord2 = new PackageRecord(verdict.code, setupRun.resolveText(3820, VerifyRecords.kindLabel(setupActivity, key), str2));
                        verificationRecord2.label = setupRun.formatString(3820, "settings".equals(key) ? "Your settings match your tune" : "health".equals(key) ? "The tune reads cleanly from the ECU" : "A saved copy reads back the same", str2);
                        verificationRecord2.enabled = true;
                        verificationRecord2.version = key;
                        // Code 14 sets retryCount to 13. Code 12 sets status 14 and retryCount 12
                        // when tuneId is not user-prefixed, and status 13 and retryCount 0 when it
                        // is.
                        if (verdict.code == 14) {
                            verificationRecord2.retryCount = 13;
                        }
                        if (verdict.code == 12) {
                            verificationRecord2.status = !SyncUtil.isUserPrefixed(setupRun.tuneId) ? 14 : 13;
                            verificationRecord2.retryCount = !SyncUtil.isUserPrefixed(setupRun.tuneId) ? 12 : 0;
                        }
                        // In offline mode, when the cached check won and queued messages exist,
                        // they are joined into the record's name.
                        if (setupRun.offlineMode && verdict == setupRun.cachedCheck) {
                            ArrayList arrayList = setupRun.queue;
                            if (arrayList != null && !arrayList.isEmpty()) {
                                verificationRecord2.name = SetupRun.joinMessages(setupRun.queue);
                            }
                        }
                        result = verificationRecord2;
                    }
                    // Every result built in this block is pinned and carries the run's notes.
                    result.pinned = true;
                    result.path = setupRun.notes;
                }
                String summary;
                // The log summary is "verified" for a satisfied checklist with no result.
                // Otherwise it is the result's label, falling back to its key, or "?" when there
                // is no result.
                if (checklistState.allSatisfied() && result == null) {
                    summary = "verified";
                } else if (result != null) {
                    summary = result.label != null ? result.label : result.key;
                } else {
                    summary = "?";
                }
                StringBuilder sb = new StringBuilder();
                sb.append("run done: ");
                DiagnosticLog.log("SETUP", sb.append(summary).toString());
                if (checklistState.allSatisfied() && setupRun.result == null) {
                    result = null;
                }
                setupRun.finish(result);
                return;
        }
    }
}
