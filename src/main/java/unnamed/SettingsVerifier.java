/*
 * Runs in two steps: run performs the checks and returns a CheckResult, then onResult applies it
 * to the shared SetupRun. The one-slot readError array carries the read-comparison outcome from
 * run to onResult, so run must finish first. Verification stops at the first failing check, in
 * this order: missing pages, unknown firmware, report issues, signature, then a byte-for-byte
 * read-back of every page.
 */
package unnamed;

import cc.mibevo.dashforge.SetupActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// Checks a setup run's tune: compares the two reads of the settings, saves the
// tune to the Tune library, reads it back and reports whether it matches what
// was read from the ECU.
public final class SettingsVerifier implements JsonTask, ResultCallback {
    public final SetupRun run;
    public final String[] readError;

    public SettingsVerifier(SetupRun run, String[] readError) {
        this.run = run;
        this.readError = readError;
    }

    @Override
    public CheckResult run() throws JSONException {
        SetupRun c = this.run;
        final SetupActivity a = c.activity;
        // compare every setting both reads hold; name at most five that differ
        String diff = null;
        // Both sentinel messages begin with "no ", which onResult uses to tell a failed read from
        // a real settings difference.
        if (c.offlineResult == null || c.sessionCache == null) diff = "no second read";
        else {
            HashMap<Integer, byte[]> sec = BlockReader.loadBlocks(
                    c.tuneFile, c.constantPageIds, c.offlineResult, new ArrayList<>());
            int bad = 0; StringBuilder names = new StringBuilder(); int compared = 0;
            for (PacketField rr : c.tuneEntries) {
                if (rr.reservedFlag) continue;
                byte[] p = c.sessionCache.get(rr.unusedInt);
                byte[] s = sec.get(rr.unusedInt);
                if (p == null || s == null) continue;
                int dt = rr.encoding;
                // An array setting spans clampedCount(category) elements. Example: if
                // sizeOfDataType gives 2 and the count is 4, eight bytes are compared.
                int cnt = "array".equals(rr.unit) ? ConfigValues.clampedCount(rr.category) : 1;
                int need = ConfigValues.sizeOfDataType(dt) * cnt;
                if (rr.byteOffset < 0) continue;
                // A setting that runs past the end of either page is skipped and not counted, so
                // compared can stay 0 even when both reads exist.
                if (rr.byteOffset + need > p.length || rr.byteOffset + need > s.length) continue;
                compared++;
                for (int o = 0; o < need; o++) {
                    if (p[rr.byteOffset + o] != s[rr.byteOffset + o]) {
                        // Only the first five names are listed, but bad counts every difference.
                        // Seven differing settings give five names followed by " and 2 more". The
                        // break counts each setting once.
                        if (bad < 5) names.append(names.length() > 0 ? ", " : "").append(rr.name);
                        bad++;
                        break;
                    }
                }
            }
            if (compared == 0) diff = "no settings are on the pages both reads hold";
            else if (bad == 0) diff = null;
            else diff = names + (bad > 5 ? " and " + (bad - 5) + " more" : "");
        }
        readError[0] = diff;
        // With the offline stage disabled, run returns null, and onResult then leaves stage state
        // alone.
        if (!c.isStageEnabled("offline")) return null;
        CheckResult r = new CheckResult(); r.code = 1;
        // save the tune to the Tune library if it isn't there yet, then read it back
        if (c.label == null) c.label = TuneStore.writeTune(a, c.offlineResult, c.verifiedLabel);
        OfflineResult back = null;
        if (c.label != null) {
            // Only the first tune whose name matches verifiedLabel, ignoring case, is read back.
            for (TuneEntry te : TuneStore.listTunes(a, null))
                if (te.name.equalsIgnoreCase(c.verifiedLabel)) { back = TuneStore.readTune(a, te); break; }
        }
        if (back == null) {
            r.summary = (c.label == null) ? "the tune couldn't be saved to the Tune library"
                    : "the saved tune couldn't be read back";
            r.detail = "DashForge — ECU verification ③ Saved-tune check\n" + c.ecuId + "\n\n"
                    + r.summary + (c.label != null ? "\nSaved as " + c.label : "") + "\n\nRESULT — ✗ not passed\n";
            return r;
        }
        ArrayList<Integer> missing = new ArrayList<>();
        HashMap<Integer, byte[]> tuneBytes =
                BlockReader.loadBlocks(c.tuneFile, c.constantPageIds, back, missing);
        String sig = back.signature != null ? back.signature.trim() : "";
        // keys that differ in the live comparison, unless the run already knows them
        Set liveChT;
        if (c.seenKeys != null) {
            liveChT = c.seenKeys;
        } else if (c.settingsProfile != null) {
            RetryingSink cmp = TuneUtils.buildComparisonReport(c.settingsProfile,
                    c.tuneEntries, c.sessionCache, null);
            // The report's passed set is copied before the failure codes are removed, so the
            // report's own sets stay unchanged.
            liveChT = new HashSet<>((HashSet) cmp.buffer);
            liveChT.removeAll((HashSet) cmp.state);
        } else {
            liveChT = null;
        }
        AnalysisReport rep = TuneHealthProbe.buildReport(sig, c.tuneFile, c.tuneEntries, c.tuneRecords,
                c.tuneMap, c.constantPageIds, tuneBytes, missing, back, liveChT);
        boolean errored = false;
        String err = null;
        // If describeIssues returns null, errored stays false even when the report is not clean.
        if (!rep.missingPages.isEmpty()) { errored = true; err = rep.missingPages.size() + " page(s) are missing from the saved tune — tap Verify again"; }
        else if (back.firmwareInfo == null || back.firmwareInfo.isEmpty()) { errored = true; err = "the ECU's firmware release wasn't known when the tune was saved — tap Verify again"; }
        else if (!rep.isClean()) { err = rep.describeIssues(); errored = err != null; }
        // Compares the trimmed signature with ecuId, so surrounding whitespace alone does not fail
        // the check.
        if (!errored && (back.signature == null || !back.signature.trim().equals(c.ecuId)))
            { errored = true; err = "the saved tune's signature (" + back.signature + ") isn't the ECU's"; }
        if (!errored) {
            // every page that was saved must read back unchanged
            for (UsbPacket pg : (ArrayList<UsbPacket>) c.offlineResult.pages) {
                UsbPacket early = back.findPage(pg.type);
                // The first missing or differing page ends the loop and names its type in hex.
                if (early == null || early.payload == null) { errored = true; err = "page 0x" + Integer.toHexString(pg.type) + " is missing from the saved tune"; break; }
                if (!Arrays.equals(pg.payload, early.payload)) { errored = true; err = "page 0x" + Integer.toHexString(pg.type) + " reads back different from what was saved"; break; }
            }
        }
        r.passed = !errored;
        // On success, the summary joins describeIssues with the label, and detail gets no RESULT
        // line.
        r.summary = errored ? err : (rep.describeIssues() + " · " + c.verifiedLabel);
        r.detail = rep.label + "\nSaved as " + c.label + "\n" + (errored ? "\nRESULT — ✗ " + err + "\n" : "");
        JSONObject vd = new JSONObject();
        vd.put("mstId", back.id); vd.put("mstName", c.verifiedLabel); vd.put("tuneVersion", back.firmwareInfo);
        r.payload = vd;
        return r;
    }

    @Override
    public void onResult(CheckResult res) {
        SetupRun c = run;
        // notes takes the label only when a save happened, and it becomes the path of a failure
        // result below.
        if (c.label != null) c.notes = c.verifiedLabel;
        SetupRun.restart(c);
        // A null result leaves stage state untouched; otherwise state 2 marks a pass and state 3 a
        // failure.
        if (res != null && c.isStageEnabled("offline")) {
            c.savedCheck = res;
            c.extraStates.put("offline", (String) res.detail);
            c.setStageState(res.passed ? 2 : 3, "offline",
                    res.passed ? c.resolveText(3809) : (String) res.summary);
        }
        if (readError[0] != null) {
            Utils.logAppendTwo(new StringBuilder("run: the two reads differ ("), readError[0], ") — nothing recorded", "SETUP");
            boolean readFailed = readError[0].startsWith("no ");   // "no second read" / "no settings are on the pages…" — not a settings difference
            // A failed read and a settings difference produce different result codes and texts.
            // Only a real difference gets a name built from the listed settings.
            PackageRecord fail = readFailed
                    ? c.makeResult(13, 3810, readError[0])
                    : c.makeResult(1, 3811);
            fail.enabled = true;
            if (!readFailed) fail.name = c.resolveText(3812, readError[0]);
            fail.path = c.notes;
            // Every stage state's flag is cleared before finishing, and the return skips the
            // retryCheck or reverify below.
            for (TuneCellValue cv : c.stageStates.values()) cv.flag = false;
            c.finish(fail);
            return;
        }
        // Reached only when both reads agreed; offlineMode chooses retryCheck over reverify.
        if (c.offlineMode) c.retryCheck(); else c.reverify();
    }
}
