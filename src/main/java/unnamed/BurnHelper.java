/*
 * Drives the burning of ECU pages and keeps per-profile pending page sets, page maps keyed by
 * signature and page code, and the BURN log lines. burnPages reorders and gates the requested
 * pages, then hands them to burnPagesFrom, which handles one page per call. For a blank, skipped
 * or failed page it calls itself with index + 1; otherwise it sends a burn request with a
 * PageLoader carrying the list, index and accumulators. Past the last index it prunes the pending
 * set, updates the torn-respace record and reports to the listener. The static maps get no locking
 * here; RamHold fields are changed under RamHold.lock.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class BurnHelper
{
    /**
     * Maps a profile name (null stored as "") to a LinkedHashSet of page numbers awaiting a burn.
     * pendingPagesFor creates entries on demand, online runs of burnPagesFrom remove what was
     * burned, and forgetProfile empties the set.
     */
    public static final HashMap pendingPagesByKey = new HashMap();
    /**
     * Keyed by profile name like pendingPagesByKey; forgetProfile drops the entry for a profile.
     */
    public static final HashMap burnedByKey = new HashMap();
    /**
     * Holds page keys from pageKey and is cleared in step with pageMapsByKey by forgetPageMap.
     */
    public static final HashSet pendingKeys = new HashSet();

    /**
     * Maps a pageKey string ("signature|code") to the map returned by pageMapFor. Because the key
     * holds the signature, a map stored under one signature is not returned under another.
     */
    public static final HashMap pageMapsByKey = new HashMap();
    /**
     * Volatile so a timestamp written on one thread is seen by readers on others without a lock.
     */
    public static volatile long lastBurnMillis;
    public static volatile long lastReadMillis;

    /** Logs the burn summary line under "BURN"; offline saves get a prefix and no ECU status. */
    public static void logBurn(Context appContext, EcuConfig ecu, int page, int pageCode, String reply, long crcHere, long crcEcu, String status, boolean offline, long sentAtMs)
    {
        // The status argument becomes the trailing note and the decoded flags become the
        // ECU-status part. A null ecu leaves the profile null, which the summary prints as "?".
        DiagnosticLog.log("BURN", (offline ? "offline save: " : "")
            .concat(buildBurnSummary(ecu == null ? null : ecu.profileName, page, pageCode, reply, crcHere, crcEcu, status,
                !offline ? readStatusFlags(appContext, sentAtMs) : "")));
    }

    /**
     * Builds a compact burn summary line: profile name (or "?"), the page when
     * greater than 0, the page code as hex, the burn packet as hex, the reply
     * (or "none"), both CRCs as hex (or "-" when negative), the optional ECU
     * status and the trailing note.
     */
    public static String buildBurnSummary(String profile, int page, int pageCode, String reply, long crcHere, long crcEcu, String note, String ecuStatus)
    {
        // For profile "p", page 2, code 0x12, no reply, crcHere -1 and crcEcu 0xabcd the line
        // reads "p page 2 (0x12) · burn sent <packet bytes> · reply none · CRC - here / 0000abcd
        // ECU", followed by the ECU-status part and the note.
        StringBuilder sb = new StringBuilder();
        // Stays "?" when building the packet throws, so the log line is still written.
        String packetHex = "?";
        sb.append(profile == null || profile.isEmpty() ? "?" : profile);
        if (page > 0)
        {
            sb.append(" page ");
            sb.append(page);
        }
        sb.append(" (0x");
        // Only the low byte is shown: 0x112 and -238 both print as "12".
        sb.append(Integer.toHexString(pageCode & 0xff));
        sb.append(") \u00b7 burn sent ");
        try
        {
            byte[] packet = EcuConnection.burnRequest(pageCode);
            StringBuilder hex = new StringBuilder();
            for (byte b : packet)
            {
                // Each byte is two lowercase hex digits, joined by single spaces. The mask stops a
                // byte like (byte) 0x9c from printing as "ffffff9c".
                hex.append(hex.length() == 0 ? "" : " ");
                hex.append(String.format(Locale.US, "%02x", Integer.valueOf(b & 0xff)));
            }
            packetHex = hex.toString();
        }
        catch (Throwable ignored)
        {
        }
        sb.append(packetHex);
        sb.append(" \u00b7 reply ");
        sb.append(reply == null || reply.isEmpty() ? "none" : reply);
        sb.append(" \u00b7 CRC ");
        // A negative CRC means unknown and prints "-"; otherwise the low 32 bits print as eight
        // hex digits, e.g. 0x1234 gives "00001234".
        sb.append(crcHere < 0L ? "-" : String.format(Locale.US, "%08x", Long.valueOf(crcHere & 0xffffffffL)));
        sb.append(" here / ");
        sb.append(crcEcu >= 0L ? String.format(Locale.US, "%08x", Long.valueOf(0xffffffffL & crcEcu)) : "-");
        sb.append(" ECU");
        // ecuStatus must not be null; callers pass "" when no flags were decoded, which drops this
        // part.
        if (!ecuStatus.isEmpty())
        {
            sb.append(" \u00b7 ECU after: ");
            sb.append(ecuStatus);
        }
        // The note goes through Utils.finishWith with the same " · " separator as the other parts.
        return Utils.finishWith(sb, " \u00b7 ", note);
    }

    /** Clears the profile's pending pages and page maps and releases the RAM hold, if any. */
    public static void forgetProfile(String profile)
    {
        // pendingPagesFor creates the set if it is absent before clearing it, so the profile keeps
        // an empty entry; null maps to "" in both maps.
        pendingPagesFor(profile).clear();
        burnedByKey.remove(profile == null ? "" : profile);
        // Passing -1 drops the page maps and pending keys of every page code under every
        // signature, not only this profile's.
        forgetPageMap(-1);
        int code;
        // The lost-data expectation is reset whether or not a page is held. Only a held page
        // (heldPage >= 0) goes on to resetHold and the release steps.
        synchronized (RamHold.lock)
        {
            RamHold.expectingLostData = false;
            RamHold.expectedPage = -1;
            RamHold.expectWaits = -1;
            code = RamHold.heldPage;
            if (code < 0)
            {
                return;
            }
            RamHold.resetHold();
        }
        // Logging, clearing the persisted hold and flushing deferred work run outside the lock,
        // using the page code captured inside it.
        DiagnosticLog.log("PAGE", "page 0x" + RamHold.b2h(code) + " released: every page is the flash's again (the key was cycled)");
        RamHold.clearPersistedHold();
        RamHold.flushDeferred();
    }

    /**
     * The positive label is text 2710 when TuneController2 is active, else 2711, and the button
     * runs onConfirm through a RunnableClickListener. The negative button (text 11) has no
     * listener and only closes the dialog.
     */
    public static void showConfirmDialog(Activity activity, String title, String message, Runnable onConfirm)
    {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(TuneUtil.getStringOrFallback(activity, TuneController2.isActive() ? 2710 : 2711), new RunnableClickListener(1, onConfirm))
            .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null).show();
    }

    /** Decodes the ECU's "status1" flags from a reply newer than the burn; empty when unavailable. */
    public static String readStatusFlags(Context appContext, long sentAtMs)
    {
        try
        {
            // Flags are read only after an online send (sentAtMs > 0) over a live or bridge link;
            // otherwise the result is "".
            if (sentAtMs > 0L && (TuneUtil.hasLiveLink() || TuneUtil.hasBridgeLink()))
            {
                TimedFrame frame = EcuConnection.lastReply(3000L);
                // The reply must be newer than the send, so a frame captured before the burn is
                // never reported as the ECU state after it.
                if (frame != null && frame.time > sentAtMs)
                {
                    // The status1 channel definition comes from the channel map of the current
                    // signature key; without it nothing is decoded.
                    DataChannel def = (DataChannel) ChannelRegistry.getChannelMap(appContext, TuneUtil.getSignatureKey(appContext)).get("status1");
                    if (def != null)
                    {
                        double value = ChannelRegistry.evaluateChannel(def, (byte[]) frame.data, false);
                        if (!Double.isNaN(value))
                        {
                            // Bits 0, 1 and 2 become the three flags: a value of 5 gives
                            // "need-burn 1, lost-data 0, config-error 1".
                            int bits = (int) value;
                            return "need-burn " + (bits & 1) + ", lost-data " + (bits >> 1 & 1) + ", config-error "
                                + (bits >> 2 & 1);
                        }
                    }
                }
            }
        }
        catch (Throwable ignored)
        {
        }
        // Reached on NaN, a missing or old reply, no link, or any exception.
        return "";
    }

    public static String tuneLabel(Context appContext)
    {
        // With mode fixed at TUNE, the condition reduces to whether the TUNE gate feature is
        // installed: text 2714 if so, 2715 if not.
        TuneMode mode = TuneMode.TUNE;
        return TuneUtil.getStringOrFallback(appContext,
            (mode != null && mode != TuneMode.SAFETY ? InstallIds.hasFeature(appContext, DashForgeUtils.gateFeatureFor(mode)) : true) ? 2714 : 2715);
    }

    /** Forgets the page map of one page code, or of every page when the code is negative. */
    public static void forgetPageMap(int code)
    {
        HashSet keys = pendingKeys;
        HashMap maps = pageMapsByKey;
        // A negative code empties both collections for every signature.
        if (code < 0)
        {
            maps.clear();
            keys.clear();
            return;
        }
        // Only the entries under the current signature are removed; the same code under another
        // signature stays.
        maps.remove(pageKey(code));
        keys.remove(pageKey(code));
    }

    /** Counts the offsets whose expected byte differs from the image; the first one lands in firstMismatch[0]. */
    public static int countMismatches(Map expected, byte[] image, int[] firstMismatch)
    {
        if (firstMismatch != null && firstMismatch.length > 0)
        {
            // Reset first, so -1 means no mismatch was found or an input was null.
            firstMismatch[0] = -1;
        }
        if (expected != null && image != null)
        {
            int count = 0;
            for (Map.Entry entry : (Set<Map.Entry>) expected.entrySet())
            {
                int offset = (Integer) entry.getKey();
                // An offset outside the image counts as a mismatch, just like a differing byte.
                // Expected {0:5, 10:7} against a 4-byte image with image[0] == 5 gives 1, with
                // firstMismatch[0] = 10.
                if (offset >= 0 && offset < image.length && image[offset] == ((Byte) entry.getValue()).byteValue())
                {
                    continue;
                }
                // The first mismatch follows the map's iteration order, which is offset order only
                // if the map keeps one.
                if (count == 0 && firstMismatch != null && firstMismatch.length > 0)
                {
                    firstMismatch[0] = offset;
                }
                count++;
            }
            return count;
        }
        // A null map or image yields 0 without any comparison.
        return 0;
    }

    /**
     * Collects each non-null setting's page number (its field's unusedInt) once, in the order
     * first seen; settings on pages 3, 1, 3 give [3, 1].
     */
    public static ArrayList pageNumbersOf(TableSetting... settings)
    {
        ArrayList list = new ArrayList();
        for (TableSetting ts : settings)
        {
            if (ts != null)
            {
                PacketField field = ts.setting;
                if (!list.contains(field.unusedInt))
                {
                    list.add(Integer.valueOf(field.unusedInt));
                }
            }
        }
        return list;
    }

    /**
     * Pages are 1-based into burnCommands, and blank means a command that is empty after trimming.
     * A null config, a missing command array or an out-of-range page is never blank, so it goes on
     * to the burn steps.
     */
    public static boolean isPageBlank(EcuConfig ecu, int page)
    {
        return ecu != null && ecu.burnCommands != null
            && page >= 1 && page <= ecu.burnCommands.length
            && ecu.burnCommands[page - 1].trim().isEmpty();
    }

    /** Logs a burn of the given page code, resolving profile and page number from the current configuration. */
    public static void logBurnForCode(Context appContext, int pageCode, String reply, long crcHere, long crcEcu, String note, long sentAtMs)
    {
        if (appContext == null)
        {
            return;
        }
        // Left as "" if resolving the descriptor fails, which the summary prints as "?".
        String profile = "";
        try
        {
            EcuConfig cfg = SignatureVerifier.resolveDescriptor(appContext, TuneUtil.getSignatureForDisplay(appContext)).database;
            if (cfg != null)
            {
                profile = cfg.profileName;
            }
        }
        catch (Throwable ignored)
        {
        }
        // Stays 0 when no page has this code, so the summary leaves out the page part.
        int page = 0;
        try
        {
            // Resolved again in its own try, so a failure here cannot discard the profile already
            // found.
            EcuConfig cfg = SignatureVerifier.resolveDescriptor(appContext, TuneUtil.getSignatureForDisplay(appContext)).database;
            if (cfg != null)
            {
                // Pages are scanned from 1 to pageCount, and the first page whose code matches
                // wins.
                for (int p = 1; p <= cfg.pageCount; p++)
                {
                    if (EcuConfig.pageCode(cfg, p) == pageCode)
                    {
                        page = p;
                        break;
                    }
                }
            }
        }
        catch (Throwable ignored)
        {
        }
        DiagnosticLog.log("BURN", buildBurnSummary(profile, page, pageCode, reply, crcHere, crcEcu, note, readStatusFlags(appContext, sentAtMs)));
    }

    /**
     * The view starts hidden; burnPagesFrom sets its colour and progress text during a burn. It
     * shows two lines at most, ellipsised at the end, with 12dp side padding and 4dp top padding.
     */
    public static TextView createStatusView(ForgeBaseActivity activity)
    {
        TextView view = new TextView(activity);
        view.setTextColor(0xFFE8C65A);
        view.setTextSize(13.0F);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        int pad = TuneUtil.dpToPixels(activity.getResources(), 12.0F);
        view.setPadding(pad, TuneUtil.dpToPixels(activity.getResources(), 4.0F), pad, 0);
        view.setVisibility(View.GONE);
        return view;
    }

    /** Opens the upgrade flow when tuning is not entitled, else toasts why writing is blocked. */
    public static void startTuning(Activity activity, EcuConfig ecu)
    {
        // Only NOT_ENTITLED opens the upgrade screen: for offline tuning when TuneController2 is
        // active, and for tuning otherwise. Any other status is shown as the write-block text in a
        // long toast.
        TuneMode mode = TuneMode.TUNE;
        CarVerificationStatus reason = DashForgeUtils.checkAccess(activity, ecu, mode);
        if (reason == CarVerificationStatus.NOT_ENTITLED)
        {
            InstallIds.showUpgrade(activity, TuneController2.isActive() ? DashFeature.OFFLINE_TUNING : DashFeature.TUNING, null);
            return;
        }
        Toast.makeText(activity, DashForgeUtils.getWriteBlockText(activity, reason, mode), Toast.LENGTH_LONG).show();
    }

    /**
     * Each refusal below reports an empty done list, every requested page as failed, a message and
     * false, without sending anything. Pages that pass every gate go to burnPagesFrom, either all
     * of them or all but the tune pages.
     */
    public static void burnPages(Context appContext, EcuConfig ecu, ArrayList pages, TextView statusText, TuneMode mode, DataUpdateListener listener)
    {
        // Offline saves skip the RAM-hold reordering and the signature, marker and tune-page
        // checks.
        boolean offline = TuneController2.isActive();
        ArrayList pageList = new ArrayList(pages);
        // The page currently held in RAM is burned first.
        int _held;
        if (offline)
        {
            _held = 0;
        }
        else
        {
            // findPageIndex gives the page number of the held page code; 0 or less is treated as
            // no held page.
            _held = RamHold.findPageIndex(ecu, RamHold.currentHeldPage());
        }
        // The held page moves to the front only if it was requested: pages [1, 3, 5] with page 3
        // held become [3, 1, 5].
        if (_held > 0 && pageList.remove(Integer.valueOf(_held)))
        {
            pageList.add(0, Integer.valueOf(_held));
        }
        // If the held page's output tests may still be on, the whole batch is refused, not just
        // that page.
        if (_held > 0 && pageList.contains(_held) && RamHold.isTestSettingsHold(appContext, EcuConfig.pageCode(ecu, _held)))
        {
            DiagnosticLog.log("BURN", ecu.profileName + " page " + _held + ": not burned, its output tests may still be on (held in RAM)");
            listener.onDataUpdated(new ArrayList(), new ArrayList(pageList), TuneUtil.formatText(appContext, 2717, _held), false);
            return;
        }
        // A batch that includes the held page is access-checked under SAFETY instead of the
        // requested mode.
        TuneMode burnMode = _held > 0 && pageList.contains(_held) ? TuneMode.SAFETY : mode;
        if (!isBurnAllowed(appContext, ecu, burnMode))
        {
            listener.onDataUpdated(new ArrayList(), new ArrayList(pageList), burnStatusText(appContext, ecu, burnMode), false);
            return;
        }
        // A non-null respace error ends the batch and becomes the message.
        String _gate = TornRespace.getRespaceError(appContext, ecu, pageList);
        if (_gate != null)
        {
            listener.onDataUpdated(new ArrayList(), new ArrayList(pageList), _gate, false);
            return;
        }
        // Online burns are refused with text 2716 while a qtSignature is cached or the signature
        // does not match.
        if (!offline && (CacheState.qtSignature != null || CacheState.signatureMismatch(appContext)))
        {
            listener.onDataUpdated(new ArrayList(), new ArrayList(pageList), TuneUtil.getStringOrFallback(appContext, 2716), false);
            return;
        }
        if (!offline)
        {
            // A page with an active marker is refused with the marker's label.
            for (int n = 0; n < pageList.size(); n++)
            {
                int pp = (Integer) pageList.get(n);
                // Markers are reloaded for each page. A marker refuses the page only if it is on
                // and its "page" equals this page, and its label falls back to its key.
                JSONObject markers = LapStorage.loadMarkers(appContext, ecu.profileName);
                Iterator<String> keys = markers.keys();
                String why = null;
                while (keys.hasNext())
                {
                    String key = keys.next();
                    JSONObject marker = markers.optJSONObject(key);
                    if (marker == null || marker.optInt("page", -1) != pp || !LapStorage.isMarkerOn(marker))
                    {
                        continue;
                    }
                    why = TuneUtil.formatText(appContext, 236, marker.optString("label", key));
                    break;
                }
                if (why != null)
                {
                    listener.onDataUpdated(new ArrayList(), new ArrayList(pageList), why, false);
                    return;
                }
            }
            // Requested pages that TuneController lists as tune pages are set aside and not burned
            // here.
            ArrayList tuneSticked = new ArrayList();
            ArrayList tunePages = TuneController.tunePages(appContext, ecu);
            for (int n = 0; n < tunePages.size(); n++)
            {
                Integer tp = (Integer) tunePages.get(n);
                if (pageList.contains(tp))
                {
                    tuneSticked.add(tp);
                }
            }
            if (!tuneSticked.isEmpty())
            {
                String notice = null;
                // The notice (text 3077) is set only while the offer is not hidden; otherwise it
                // stays null.
                if (!TuneController.offerHidden && ecu != null)
                {
                    ArrayList declared = TuneController.tunePages(appContext, ecu);
                    boolean over = false;
                    for (int n = 0; n < declared.size(); n++)
                    {
                        Integer dp = (Integer) declared.get(n);
                        if (pageList.contains(dp))
                        {
                            over = true;
                        }
                    }
                    if (over)
                    {
                        notice = TuneUtil.getStringOrFallback(appContext, 3077);
                    }
                }
                ArrayList remaining = new ArrayList(pageList);
                remaining.removeAll(tuneSticked);
                // If every requested page was a tune page, nothing is sent and all pages are
                // reported failed with the notice.
                if (remaining.isEmpty())
                {
                    listener.onDataUpdated(new ArrayList(), new ArrayList(pageList), notice, false);
                    return;
                }
                // The remaining pages are burned with a CrankingSettingsHolder in the listener's
                // place. It is built from the set-aside pages, the context and the original
                // listener.
                burnPagesFrom(appContext, ecu, remaining, 0, new ArrayList(), new ArrayList(), new StringBuilder(), offline, statusText, mode,
                    new CrankingSettingsHolder(tuneSticked, appContext, listener, 17));
                return;
            }
        }
        // Offline saves, and online batches without tune pages, burn the whole list from index 0
        // with fresh accumulators.
        burnPagesFrom(appContext, ecu, pageList, 0, new ArrayList(), new ArrayList(), new StringBuilder(), offline, statusText, mode, listener);
    }

    /** Burns pages[index..] one at a time, collecting burned and failed pages, then reports the outcome. */
    public static void burnPagesFrom(Context appContext, EcuConfig ecu, ArrayList pages, int index, ArrayList done, ArrayList failed, StringBuilder errors, boolean offlineSave, TextView statusText, TuneMode mode, DataUpdateListener listener)
    {
        // Past the last page, the run is finished and the outcome is reported.
        if (index >= pages.size())
        {
            boolean ok = failed.isEmpty();
            // Blank pages are in done but do not count as real burns, so a batch of only blank
            // pages triggers none of the after-burn steps.
            int realBurns = 0;
            for (int n = 0; n < done.size(); n++)
            {
                if (!isPageBlank(ecu, (Integer) done.get(n)))
                {
                    realBurns++;
                }
            }
            // The first fully successful online burn of a user-prefixed profile sets
            // "burned:<profile>" in the fw_user preferences and logs it. Later burns find the flag
            // set and skip this.
            if (ok && !offlineSave && realBurns > 0)
            {
                String pfam = ecu.profileName;
                if (SyncUtil.isUserPrefixed(pfam) && !SyncUtil.isBurned(appContext, pfam))
                {
                    appContext.getSharedPreferences("fw_user", Context.MODE_PRIVATE)
                        .edit().putBoolean("burned:" + pfam, true).apply();
                    Utils.logAppend(new StringBuilder("first burn ok: "), pfam, "ONBOARD");
                }
            }
            if (!offlineSave && realBurns > 0)
            {
                String[] _sh = SharedFlag.names;
                Set _sk = InstallIds.unlocked;
                // A pending shared-flag value is written after any online run with a real burn,
                // even one with failures. It is written only once, only for the signature it was
                // recorded under, and only if it is not already stored.
                if (!SharedFlag.written && SharedFlag.pendingValue != null)
                {
                    String sig = TuneUtil.signature;
                    if (sig != null && sig.equals(SharedFlag.lastKey) && !SharedFlag.isStored(appContext))
                    {
                        SharedFlag.writeFlag(appContext, sig, SharedFlag.pendingValue);
                    }
                }
            }
            // Burned pages leave the pending set; failed ones stay pending.
            if (!offlineSave)
            {
                // Offline saves leave the pending set as it was.
                pendingPagesFor(ecu.profileName).removeAll(done);
            }
            // tornNote is set when some pages failed and the active torn-respace record covers
            // both the burned and the failed pages; it appends text 3747 to the message.
            boolean tornNote = TornRespace.activeRecord != null && ecu != null && !failed.isEmpty()
                && TornRespace.activeRecord.covers(ecu.profileName, TornRespace.currentTuneKey(), done)
                && TornRespace.activeRecord.covers(ecu.profileName, TornRespace.currentTuneKey(), failed);
            TuneStatusPanel record = TornRespace.activeRecord;
            // The record is dropped only when it covers the burned pages and not the failed ones.
            if (record != null
                && ecu != null
                && record.covers(ecu.profileName, TornRespace.currentTuneKey(), done)
                && !TornRespace.activeRecord.covers(ecu.profileName, TornRespace.currentTuneKey(), failed))
            {
                TornRespace.activeRecord = null;
            }
            String msg;
            // All pages done gives 2722 (offline) or 2725, pluralised by the count. None done
            // gives 2726 with the errors, and some done gives 2727 with the count and the errors.
            if (ok)
            {
                msg = offlineSave
                    ? TuneUtil.formatPlural(appContext, 2722, done.size(), done.size())
                    : TuneUtil.formatPlural(appContext, 2725, done.size(), done.size());
            }
            else if (done.isEmpty())
            {
                msg = TuneUtil.formatText(appContext, 2726, errors.toString().trim());
            }
            else
            {
                msg = TuneUtil.formatPlural(appContext, 2727, done.size(), errors.toString().trim(), done.size());
            }
            // done and failed are the same lists passed along every step of the run.
            listener.onDataUpdated(done, failed, tornNote ? Utils.newBuilderPair(msg, " ").append(TuneUtil.getStringOrFallback(appContext, 3747)).toString() : msg, ok);
            return;
        }
        final Integer page = (Integer) pages.get(index);
        final int p = page;
        // A negative code means the page has no code, and the page is failed with text 2728 below.
        final int burnCode = EcuConfig.pageCode(ecu, p);
        // A page with an empty burn command has nothing to burn.
        if (isPageBlank(ecu, p))
        {
            // Counted as done without sending anything, and the run moves on.
            done.add(page);
            burnPagesFrom(appContext, ecu, pages, index + 1, done, failed, errors, offlineSave, statusText, mode, listener);
            return;
        }
        // Unlike burnPages, a held page whose output tests may be on fails only itself here, and
        // the run continues.
        if (!offlineSave && RamHold.isTestSettingsHold(appContext, burnCode))
        {
            failed.add(page);
            errors.append(TuneUtil.formatText(appContext, 2717, page));
            errors.append(" ");
            burnPagesFrom(appContext, ecu, pages, index + 1, done, failed, errors, offlineSave, statusText, mode, listener);
            return;
        }
        // The page held in RAM is burned under SAFETY.
        TuneMode effectiveMode = mode;
        if (!offlineSave && ecu != null && mode != TuneMode.SAFETY)
        {
            // This is the same code as burnCode, compared with the page code RamHold holds.
            int heldCode = EcuConfig.pageCode(ecu, p);
            if (heldCode >= 0 && RamHold.currentHeldPage() == heldCode)
            {
                DiagnosticLog.log("BURN", ecu.profileName + " page " + p
                    + ": the page held in RAM, burned as committing what's there (SAFETY)");
                effectiveMode = TuneMode.SAFETY;
            }
        }
        // Each error text ends with a space; the combined text is trimmed when the final message
        // is built.
        if (burnCode < 0 || !isBurnAllowed(appContext, ecu, effectiveMode))
        {
            failed.add(page);
            errors.append(burnCode < 0
                ? TuneUtil.formatText(appContext, 2728, page) + " "
                : burnStatusText(appContext, ecu, effectiveMode) + " ");
            burnPagesFrom(appContext, ecu, pages, index + 1, done, failed, errors, offlineSave, statusText, mode, listener);
            return;
        }
        if (statusText != null) statusText.setTextColor(0xFF9AA0A6);
        if (statusText != null)
        {
            // Progress is 1-based: the third of five pages shows 3 and 5.
            Integer cur = index + 1;
            Integer tot = pages.size();
            statusText.setText(offlineSave
                ? TuneUtil.formatText(appContext, 2729, cur, tot)
                : TuneUtil.formatText(appContext, 2730, cur, tot));
        }
        // Each call sends only one burn request, and the PageLoader gets the list, index,
        // accumulators and listener. The send uses effectiveMode, but the requested mode is passed
        // on so the next page is checked afresh.
        EcuConnection.current.send(EcuConnection.burnRequest(burnCode), effectiveMode, new PageLoader(ecu, p, failed, errors, appContext, burnCode, offlineSave, pages, index, done, statusText, mode, listener));
    }

    public static LinkedHashSet pendingPagesFor(String profile)
    {
        // null and "" share one entry. The set is created on first use, keeps insertion order
        // without duplicates, and is returned live, so callers change the stored set.
        if (profile == null)
        {
            profile = "";
        }
        HashMap map = pendingPagesByKey;
        LinkedHashSet set = (LinkedHashSet) map.get(profile);
        if (set == null)
        {
            set = new LinkedHashSet();
            map.put(profile, set);
        }
        return set;
    }

    /** Reads page code 8 back in full; an unknown size is logged and reported as a failure. */
    public static void readBackPage(Context appContext, int size, String reply, long sentAtMs, StatusCallback listener)
    {
        // A size of 0 or less is logged with both CRCs at -1, which print as "-", and is reported
        // as a failure without reading.
        if (size <= 0)
        {
            logBurnForCode(appContext, 8, reply, -1L, -1L, "page size unknown", sentAtMs);
            listener.onStatus("page size unknown", false);
            return;
        }
        byte[] image = new byte[size];
        ReadBackCallback step = new ReadBackCallback(appContext, reply, sentAtMs, listener);
        // Reads bytes 0 to size-1 of page code 8 into image through a ByteCopier. The
        // ReadBackCallback carries the reply and send time for the later report.
        MemoryBlockReader.readBlock(8, 0, size, new ByteCopier(step, image));
    }

    /**
     * Only CarVerificationStatus.OK allows a burn.
     */
    public static boolean isBurnAllowed(Context appContext, EcuConfig ecu, TuneMode mode)
    {
        return DashForgeUtils.checkAccess(appContext, ecu, mode) == CarVerificationStatus.OK;
    }

    public static String burnStatusText(Context ctx, EcuConfig ecu, TuneMode mode)
    {
        // Access is checked under the given mode, but the text is always built for TUNE.
        return DashForgeUtils.getWriteBlockText(ctx, DashForgeUtils.checkAccess(ctx, ecu, mode), TuneMode.TUNE);
    }

    public static Map pageMapFor(int code)
    {
        // Returns null when no map is stored for this code under the current signature.
        return (Map) pageMapsByKey.get(pageKey(code));
    }

    /** Key of a page code under the current signature: "signature|code". */
    public static String pageKey(int code)
    {
        String sig = TuneUtil.signature;
        // A null signature gives an empty prefix, such as "|8". Surrounding spaces are trimmed, so
        // " abc " with code 8 gives "abc|8".
        return new StringBuilder().append(sig == null ? "" : sig.trim()).append("|").append(code).toString();
    }
}
