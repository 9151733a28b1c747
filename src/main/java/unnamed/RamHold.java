/*
 * Tracks the single ECU RAM page that has received writes not yet burned, and keeps work aimed at
 * other pages from running while that page is held. Outgoing commands pass through checkWrite. It
 * starts a hold on the first write, tags each queued write or burn payload, and returns an error
 * for writes to any other page. onBurnWrite, onDrop and discardHold release the hold, and the
 * stale check in onLinkUp can release it too. Once a hold is released, runnables queued by
 * postOrDefer are posted. The hold is saved in SharedPreferences so that restoreHold can bring it
 * back on a later link. askBeforeOpen asks the user to burn or discard before a conflicting page
 * is opened. All hold state is static and guarded by lock, while the output-test byte flags are
 * cached under flagsLock.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cc.mibevo.dashforge.OutputTestActivity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

public abstract class RamHold {

    public static DataChannel primaryChannel;
    // channel whose reading is recorded with a new hold
    public static DataChannel secsChannel;
    // set once the first link-up status of a connection has been handled
    public static boolean linkUpSeen;
    // the activity currently showing the burn/discard question
    public static WeakReference<Activity> askingActivity;
    // the RAM page holding not-yet-burned writes, or -1. at most one page is held at a time
    public static int heldPage = -1;
    // the signature that the held writes belong to
    public static String heldSig = "";
    /**
     * Value of secsChannel read from an ECU reply at most 3000 ms old when the hold began, or -1
     * if none was available; it is saved as ramHoldSecs.
     */
    public static int heldSecs = -1;
    /**
     * Zeroed whenever a hold starts, is restored or is reset, and again on relink.
     */
    public static int heldWrites;
    // whether the held page only carries output tests' own settings
    public static boolean heldByTests;
    // writes sent for the held page
    public static int writeCount;
    // writes to the held page that never left the phone
    public static int droppedWrites;
    /**
     * Set by restoreHold to the application context; until then the preference and flag helpers
     * return early or give null.
     */
    public static volatile Context appContext;
    // the profile the cached page flags were built for
    public static String flagsProfile;
    /**
     * Page code mapped to one flag per byte of that page; true marks a byte covered by an
     * output-test field.
     */
    public static HashMap<Integer, boolean[]> pageFlags;
    // last deferred-write line, used to rate-limit duplicates
    public static String lastLine;
    /**
     * SystemClock.elapsedRealtime() in ms at which lastLine was logged.
     */
    public static long lastLineTime;
    /**
     * Duplicate lines refused since the last logged one; reported with the next line and then
     * reset.
     */
    public static int suppressedCount;
    /**
     * Incremented once per discardHold that actually released a page.
     */
    public static int discardCount;
    // the connection counter as seen at the last relink
    public static int linkEpoch;
    /**
     * Cleared on each relink, so an unexpected Lost Data is logged and acted on at most once per
     * link.
     */
    public static boolean lostDataNoted;
    // a discard is waiting for the ECU's Lost Data bit
    public static boolean expectingLostData;
    public static String holdNote;
    /**
     * Guards the hold fields, writeTags, deferredRunnables and the Lost Data fields; resetHold
     * relies on callers already holding it.
     */
    public static final Object lock = new Object();
    // payload -> {op, writeCount at the time it was queued}
    public static final IdentityHashMap<byte[], int[]> writeTags = new IdentityHashMap<>();
    // serializes building and reading pageFlags
    public static final Object flagsLock = new Object();
    /**
     * Runnables postponed while a page is held: no duplicates by equals, at most 64, posted in
     * order by flushDeferred.
     */
    public static final ArrayList<Runnable> deferredRunnables = new ArrayList<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // the Lost Data bit from the last status; -1 until the first one arrives
    public static int lostDataState = -1;
    // the page whose discard is expected to raise Lost Data, or -1
    public static int expectedPage = -1;
    // status reports seen since a write to another page while Lost Data is expected, or -1
    public static int expectWaits = -1;

    // one line per distinct (caller, page) write; duplicates are rate-limited for 5 seconds
    public static void logDeferredWrite(char op, int page, int held) {
        // The stack walk is done before taking the lock, and the caller text becomes part of the
        // duplicate key.
        String caller = describeCaller();
        String line = caller + "|" + op + page;
        long now = SystemClock.elapsedRealtime();
        int suppressed;
        synchronized (lock) {
            // Same caller, op and page within 5000 ms is only counted: logged at t=1000, a repeat
            // at 5999 is refused, while one at 6000 is logged.
            if (line.equals(lastLine) && now - lastLineTime < 5000L) {
                suppressedCount++;
                return;
            }
            // The count is read and zeroed under the lock, so the line about to be logged reports
            // exactly the refusals since the previous one.
            suppressed = suppressedCount;
            suppressedCount = 0;
            lastLine = line;
            lastLineTime = now;
        }
        StringBuilder s1 = new StringBuilder("deferred '")
                .append(op).append("' of page 0x").append(b2h(page)).append(": page 0x")
                .append(b2h(held)).append(" holds unburned writes").append(" \u00b7 from ").append(caller);
        // The suffix is empty unless at least one duplicate was refused, for example " (+3 refused
        // since the last line)".
        Utils.logAppend(s1, suppressed > 0 ? Utils.concatIntStrStr(suppressed, " (+", " refused since the last line)") : "", "PAGE");
    }

    public static void showDialog(Activity activity, AlertDialog.Builder builder) {
        // Recorded first so askBeforeOpen can tell that this activity is already showing a
        // question.
        askingActivity = new WeakReference<>(activity);
        // Not cancelable, so the dialog only closes through one of its buttons, and the dismiss
        // handler runs then.
        builder.setCancelable(false).setOnDismissListener(new DismissHandler(3, activity));
        try {
            builder.show();
        } catch (Throwable e) {
            askingActivity = null;
            Utils.logWithError("couldn't ask: ", "PAGE", e);
        }
    }

    // per page, the offsets that belong to output-test fields; null when unknown
    public static boolean[] getUnburnedFlags(int page) {
        Context context = appContext;
        if (context != null) {
            try {
                // The profile comes from the signature stored in preferences, not from the live
                // TuneUtil.signature.
                String profile = SignatureVerifier.getBaseName(context, TuneUtil.getSignatureFromPrefs(context));
                if (profile != null && !profile.isEmpty()) {
                    boolean[] flags;
                    synchronized (flagsLock) {
                        // The map is rebuilt only when the profile changes, so repeated calls for
                        // the same profile reuse one build.
                        if (!profile.equals(flagsProfile)) {
                            pageFlags = buildFlags(context, profile);
                            flagsProfile = profile;
                        }
                        HashMap<Integer, boolean[]> map = pageFlags;
                        // A page with no output-test field has no entry, which gives null just as
                        // an unknown profile does.
                        flags = map == null ? null : map.get(page);
                    }
                    // The array stored in the cache is returned itself, so callers must only read
                    // it.
                    return flags;
                }
            } catch (Throwable ignored) {
            }
        }
        // Also reached when there is no context yet, the profile is empty, or any step throws.
        return null;
    }

    public static HashMap<Integer, boolean[]> buildFlags(Context context, String profile) {
        // Both the definition and the field list are needed; if either is null the result is an
        // empty map, never null.
        EcuConfig table = SignatureVerifier.loadDefinition(context, profile);
        List fields = ConfigValues.getTableList(context, profile);
        HashMap<Integer, boolean[]> map = new HashMap<>();
        if (table != null && fields != null) {
            int size = fields.size();
            int i = 0;
            while (i < size) {
                PacketField field = (PacketField) fields.get(i);
                i++;
                if (!OutputTestActivity.isTestField(field.name)) {
                    continue;
                }
                // The field's unusedInt is used as the 1-based page index and turned into the page
                // code and the page length.
                int page = EcuConfig.pageCode(table, field.unusedInt);
                int length = EcuConfig.pageSize(table, field.unusedInt);
                if (page >= 0 && length > 0) {
                    boolean[] flags = map.get(page);
                    if (flags == null) {
                        // The array is sized by the page length seen for the first test field on
                        // that page.
                        flags = new boolean[length];
                        map.put(page, flags);
                    }
                    // Bytes covered are the type size times the element count for arrays, with a
                    // count of at least 1. A 2-byte type with count 4 covers 8 bytes, so offset 10
                    // marks 10..17.
                    int span = ConfigValues.sizeOfDataType(field.encoding)
                            * ("array".equals(field.unit) ? Math.max(1, ConfigValues.clampedCount(field.category)) : 1);
                    // A negative offset starts at 0, and marking stops at the page end, so nothing
                    // outside the array is touched.
                    for (int o = Math.max(0, field.byteOffset); o < field.byteOffset + span && o < length; o++) {
                        flags[o] = true;
                    }
                }
            }
        }
        return map;
    }

    public static boolean isTestSettingsHold(Context ctx, int page) {
        // Only the currently held page can qualify, and only if its profile has output-test fields
        // on it.
        if (page < 0 || page != currentHeldPage() || getUnburnedFlags(page) == null) {
            return false;
        }
        boolean tm;
        synchronized (lock) {
            tm = heldByTests;
        }
        // Even when the hold is not flagged as tests-only, it counts as test settings while a test
        // runs or has run. Without either, it counts only if the signature tests were left on for
        // matches the stored one.
        if (!tm && !OutputTestController.running && OutputTestActivity.runCount <= 0) {
            if (ctx == null) {
                return false;
            }
            try {
                boolean sameSig = OutputTestController.sameSignature(OutputTestController
                        .getLeftOnSignature(ctx), TuneUtil.getSignatureFromPrefs(ctx));
                if (!sameSig) {
                    return false;
                }
            } catch (Throwable t) {
            }
        }
        return true;
    }

    public static boolean isKnownPage(int page) {
        // Linear scan of the active page codes; a page code not in them is ignored by parseTag and
        // conflictsWithHold.
        int[] pages = TuneUtil.getActiveIds();
        for (int known : pages) {
            if (known == page) {
                return true;
            }
        }
        return false;
    }

    public static void clearPersistedHold() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        synchronized (lock) {
            // Nothing is removed while a page is held, so a hold started just before this call
            // keeps its saved record.
            if (heldPage >= 0) {
                return;
            }
            try {
                // Mode 0 is Context.MODE_PRIVATE, and all four keys written by persistHold are
                // removed together.
                context.getSharedPreferences("dashforge"
                        , 0).edit().remove("ramHoldSig").remove("ramHoldPage")
                        .remove("ramHoldSecs").remove("ramHoldTests").apply();
            } catch (Throwable t) {
            }
        }
    }

    // a queued write never left the phone; once all writes of the hold are gone, it is released
    public static void onDrop(byte[] payload) {
        if (payload == null) {
            return;
        }
        final int page;
        synchronized (lock) {
            // Matching is by array identity, so only the exact payload instance tagged in
            // checkWrite is found; the tag is removed in every case.
            int[] c = writeTags.isEmpty() ? null : writeTags.remove(payload);
            // Dropped burn payloads lose their tag but do not count toward releasing the hold.
            if (c == null || c[0] != 'w') {
                return;
            }
            // With writeCount 3 the first two drops return here, and the third makes droppedWrites
            // 3 and releases the hold.
            if (++droppedWrites < writeCount) {
                return;
            }
            // The page is kept before resetHold so the log can name it.
            page = heldPage;
            resetHold();
        }
        DiagnosticLog.log("PAGE", "page 0x" + b2h(page)
                + ": the write(s) that held it never left the phone (no link): not held");
        // Preferences and deferred work are handled outside the lock because both helpers take it
        // themselves.
        clearPersistedHold();
        flushDeferred();
    }

    public static void postOrDefer(Runnable r) {
        if (r == null) {
            return;
        }
        // currentHeldPage takes the lock and also checks the signature; heldPage is checked again
        // under the lock in case the hold was released in between.
        boolean holding = currentHeldPage() >= 0;
        synchronized (lock) {
            if (holding && heldPage >= 0) {
                // A runnable already queued, or one arriving when 64 are waiting, is dropped
                // without being posted.
                if (!deferredRunnables.contains(r) && deferredRunnables.size() < 64) {
                    deferredRunnables.add(r);
                }
                return;
            }
        }
        // When nothing is held the runnable is posted to the main thread right away.
        mainHandler.post(r);
    }

    public static boolean conflictsWithHold(EcuConfig table, int... pages) {
        // The pages argument holds 1-based page indices of the table, not page codes.
        int held = currentHeldPage();
        if (held < 0 || table == null) {
            return false;
        }
        if (TuneController2.isActive()) {
            return false;
        }
        for (int i : pages) {
            int page = EcuConfig.pageCode(table, i);
            // Unmapped indices and the held page itself never conflict.
            if (page < 0 || page == held) {
                continue;
            }
            // Only a different page that is active counts; the first one found returns true.
            if (isKnownPage(page)) {
                return true;
            }
        }
        return false;
    }

    // {op, page} for read, write, burn and 'k' commands on a known page
    public static int[] parseTag(byte[] payload) {
        // Byte 0 is the command letter and byte 2 the page code, so at least three bytes are
        // needed; byte 1 is not read.
        if (payload == null || payload.length < 3) {
            return null;
        }
        char op = (char) payload[0];
        if (op != 'r' && op != 'w' && op != 'b' && op != 'k') {
            return null;
        }
        // Masked to 0..255. A payload {'w', x, 0x05, ...} gives {'w', 5} when 5 is an active page.
        int page = payload[2] & 0xFF;
        if (!isKnownPage(page)) {
            return null;
        }
        return new int[]{op, page};
    }

    public static void pruneCaches() {
        try {
            EcuConfig t = loadPageMap(appContext);
            if (t == null) {
                return;
            }
            final int held = currentHeldPage();
            if (held < 0) {
                // With no hold, all of BurnHelper's pending state for the profile is dropped.
                BurnHelper.forgetProfile(t.profileName);
                return;
            }
            // pid is 0 when the held page is not in the table, and then only a 0 entry could
            // remain after retainAll.
            int pid = findPageIndex(t, held);
            BurnHelper.pendingPagesFor(t.profileName).retainAll(Collections.singleton(pid));
            // Cached page maps of every page except the held one are forgotten.
            for (int p = 1; p <= t.pageCount; p++) {
                int op = EcuConfig.pageCode(t, p);
                if (op >= 0 && op != held) {
                    BurnHelper.forgetPageMap(op);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // returns an error when the write targets another page than the held one
    public static String checkWrite(byte[] payload, TuneMode ctx) {
        // Returns null, meaning no objection, whenever hold tracking is off or the payload is not
        // a tagged command on an active page.
        if (!isHoldAllowed()) {
            return null;
        }
        int[] c = parseTag(payload);
        if (c == null) {
            return null;
        }
        String signature = TuneUtil.signature;
        // Trimmed and null mapped to "" the same way as in currentHeldPage, so heldSig comparisons
        // match.
        signature = signature == null ? "" : signature.trim();
        boolean testSetting = false;
        // A write is checked for being an output test's own setting only in DIAGNOSTIC or SAFETY
        // mode.
        if (c[0] == 'w' && (ctx == TuneMode.DIAGNOSTIC
                || ctx == TuneMode.SAFETY)) {
            // The header gives page, offset and length. With flags true at 10..17, a write at
            // offset 12 of length 4 is a test setting, while one at 16 of length 4 reaches 18 and
            // is not.
            int[] t = ValueCache.parseHeader(payload);
            if (t != null && t[2] > 0) {
                boolean[] f = getUnburnedFlags(t[0]);
                if (f != null) {
                    testSetting = true;
                    for (int o = t[1]; o < t[1] + t[2]; o++) {
                        if (o < 0 || o >= f.length || !f[o]) {
                            testSetting = false;
                            break;
                        }
                    }
                }
            }
        }
        boolean released = false;
        boolean started = false;
        boolean changed = false;
        int held;
        synchronized (lock) {
            // A hold made under another signature is released before the page check; its deferred
            // work is flushed once the lock is left.
            if (heldPage >= 0 && !heldSig.equals(signature)) {
                resetHold();
                released = true;
            }
            held = heldPage;
            // Only writes to the held page, or any write when nothing is held, are recorded; other
            // pages get the error at the end.
            if (held < 0 || held == c[1]) {
                int page = c[1];
                // The first command to a page other than the discarded one starts the count of
                // status reports that onLostDataStatus allows for Lost Data.
                if (expectingLostData && expectWaits < 0 && page != expectedPage) {
                    expectWaits = 0;
                }
                if (c[0] == 'w') {
                    if (held < 0) {
                        heldPage = page;
                        heldSig = signature;
                        int key = -1;
                        try {
                            TimedFrame qr = EcuConnection.lastReply(3000L);
                            DataChannel channel = secsChannel;
                            if (qr != null && channel != null) {
                                // The reply is evaluated through secsChannel; a NaN value or any
                                // exception leaves key at -1.
                                double pid = ChannelRegistry.evaluateChannel(channel,
                                        (byte[]) qr.data, false);
                                if (!Double.isNaN(pid)) {
                                    key = (int) pid;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                        heldSecs = key;
                        heldWrites = 0;
                        heldByTests = testSetting;
                        started = true;
                    } else if (heldByTests && !testSetting) {
                        heldByTests = false;
                        changed = true;
                    }
                    // writeCount numbers the writes of the hold. The stored number lets
                    // onBurnWrite see whether writes came after a burn, and lets onDrop know when
                    // every write is gone.
                    writeCount++;
                    // Tags are capped at 4096, and an untagged payload cannot later be matched by
                    // onDrop or onBurnWrite.
                    if (writeTags.size() < 4096) {
                        writeTags.put(payload, new int[]{'w', writeCount});
                    }
                } else if (c[0] == 'b' && held >= 0) {
                    if (writeTags.size() < 4096) {
                        writeTags.put(payload, new int[]{'b', writeCount});
                    }
                }
            }
        }

        // Runnables deferred under the released hold are posted now.
        if (released) {
            flushDeferred();
        }
        // The hold is saved only when it starts or its tests-only flag changes, not on every
        // write.
        if (started) {
            StringBuilder m = new StringBuilder("page 0x").append(b2h(c[1]))
                    .append(" written: held until it's burned or discarded (this ECU keeps one page in RAM)");
            m.append(testSetting ? " \u00b7 an output test's own setting" : "");
            m.append(" \u00b7 from ").append(describeCaller());
            DiagnosticLog.log("PAGE", m.toString());
            persistHold();
        } else if (changed) {
            persistHold();
        }
        // The error text starts with the prefix that isHeldMessage and expandHeldMessage parse.
        // Held page 10 gives "page held: unburned changes on page 0x0a".
        if (held >= 0 && held != c[1]) {
            logDeferredWrite((char) c[0], c[1], held);
            return "page held: unburned changes on page 0x" + b2h(held);
        }
        return null;
    }

    public static boolean isActivityAlive(Activity activity) {
        try {
            // Any exception thrown by these checks counts as not alive.
            return activity != null && !activity.isFinishing() && !activity.isDestroyed();
        } catch (Throwable t) {
            return false;
        }
    }

    public static int[] buildPageIds(EcuConfig table) {
        // A null table gives an empty array; pageCount 3 gives {1, 2, 3}.
        int count = table == null ? 0 : table.pageCount;
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = i + 1;
        }
        return ids;
    }

    public static boolean isHoldAllowed() {
        // When this is false, currentHeldPage returns -1 and checkWrite and onBurnWrite do
        // nothing.
        return TuneUtil.isTypeOne() && !TuneUtil.settingsImport
                && !TuneUtil.isOutputTest() && !TuneUtil.isTune();
    }

    /**
     * Without a conflict, proceed runs at once on the calling thread. Otherwise at most one
     * question is shown: a notice if auto-tune owns the page, Discard or Cancel for output-test
     * settings, or Burn, Discard or Cancel.
     */
    public static void askBeforeOpen(final Activity activity,
                                     final EcuConfig table, final Runnable proceed,
                                     final Runnable cancel, final int... openingPages) {
        if (!conflictsWithHold(table, openingPages)) {
            proceed.run();
            return;
        }
        Reference<Activity> reference = askingActivity;
        Activity current = reference == null ? null : reference.get();
        // A repeat request from the same live activity that is already asking is only logged;
        // neither proceed nor cancel runs.
        if (current != null && current == activity && isActivityAlive(current)) {
            DiagnosticLog.log("PAGE", "page(s) " + joinPages(openingPages) + ": already asking");
            return;
        }
        final int held = currentHeldPage();
        // pi is the 1-based index, or 0 if the page is not in the table. The label is the index
        // when known, so page 0x05 at index 2 reads "2", and otherwise reads "0x05".
        final int pi = findPageIndex(table, held);
        final String heldLabel;
        if (pi > 0) {
            heldLabel = String.valueOf(pi);
        } else {
            heldLabel = "0x" + b2h(held);
        }
        // VE auto-tune owns its page: neither burn nor discard is offered
        if (pi > 0 && TuneController.pagesHeldByAutoTune(activity, table).contains(pi)) {
            DiagnosticLog.log("PAGE", "page(s) " + joinPages(openingPages)
                    + " not opened: VE auto-tune holds page " + pi
                    + " (0x" + b2h(held) + ")");
            // The only button runs cancel, so the page is not opened.
            showDialog(activity, new AlertDialog.Builder(activity)
                    .setTitle(TuneUtil.getStringOrFallback(activity, 1616))
                    .setMessage(TuneUtil.formatText(activity, 1620, pi))
                    .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), new RunnableClickListener(2, cancel)));
            return;
        }
        // Burn is not offered here, only Discard and Cancel.
        if (isTestSettingsHold(activity, held)) {
            DiagnosticLog.log("PAGE", "asked before opening page(s) "
                    + joinPages(openingPages) + ": page " + heldLabel + " (0x"
                    + b2h(held) + ") holds output-test settings that may still be on: Discard only");
            showDialog(activity, new AlertDialog.Builder(activity)
                    .setTitle(TuneUtil.getStringOrFallback(activity, 1624))
                    .setMessage(TuneUtil.formatText(activity, 1625, heldLabel))
                    .setPositiveButton(TuneUtil.getStringOrFallback(activity, 1619), new DiscardChangesListener(activity, held, proceed, openingPages))
                    .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), new CancelClick(openingPages, held, cancel, 0)));
            return;
        }
        DiagnosticLog.log("PAGE", "asked before opening page(s) "
                + joinPages(openingPages) + ": page " + pi + " (0x" + b2h(held) + ") holds unburned writes");
        // Burn, Discard and Cancel; each listener gets what it needs to go on with proceed or
        // cancel afterwards.
        showDialog(activity, new AlertDialog.Builder(activity)
                .setTitle(TuneUtil.getStringOrFallback(activity, 1616))
                .setMessage(TuneUtil.formatText(activity, 1617, heldLabel))
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 1618), new BurnPageClickListener(activity, table, held, pi, proceed, cancel))
                .setNeutralButton(TuneUtil.getStringOrFallback(activity, 1619), new DiscardChangesListener(held, activity, openingPages, proceed))
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), new CancelClick(openingPages, held, cancel, 1)));
    }

    public static void onBurnWrite(byte[] payload) {
        if (!isHoldAllowed()) {
            return;
        }
        // Only burn commands for an active page are handled here.
        int[] c = parseTag(payload);
        if (c == null || c[0] != 'b') {
            return;
        }
        boolean cleared = false;
        boolean stillHeld = false;
        int remaining = 0;
        synchronized (lock) {
            // The burn's tag is removed even when it targets a page that is not held.
            int[] tag = writeTags.remove(payload);
            if (heldPage == c[1]) {
                // released only if no write was queued after this burn
                if (tag != null && tag[1] == writeCount) {
                    resetHold();
                    cleared = true;
                } else {
                    // With writes 1 and 2 queued, a burn tagged 2, then write 3, remaining is 1.
                    // An untagged burn gives -1.
                    remaining = tag == null ? -1
                            : writeCount - tag[1];
                    stillHeld = true;
                }
            }
        }
        if (cleared) {
            DiagnosticLog.log("PAGE", "page 0x" + b2h(c[1]) + " burned: hold released");
            // Released holds lose their saved record, and deferred work is posted.
            clearPersistedHold();
            flushDeferred();
            return;
        }
        if (stillHeld) {
            Utils.logAppendTwo(new StringBuilder("page 0x")
                    .append(b2h(c[1])).append(" burned, but "), remaining < 0
                    ? "its hold began after that burn was queued"
                    : remaining + " write(s) to it were queued after the burn",
                    ": still held until they're burned too", "PAGE");
        }
    }

    // up to three app frames outside the page I/O classes, or the I/O frame that called back
    public static String describeCaller() {
        // Frames are read from this method outward, and only classes in the app's own package are
        // kept.
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        String service = null;
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            String cls = e.getClassName();
            if (!cls.startsWith("cc.mibevo.dashforge.")) {
                continue;
            }
            String file = cls.substring("cc.mibevo.dashforge.".length());
            int dollar = file.indexOf('$');
            String top = dollar > 0 ? file.substring(0, dollar) : file;
            String frame = Utils.newBuilderPair(file, ".").append(e.getMethodName()).toString();
            // Frames of the page I/O classes are skipped. The first PageIo, PageReader or FwField
            // frame is kept as a fallback caller.
            if (top.equals("RamPage")
                    || top.equals("MsClient") || top.equals("PageIo") || top.equals("PageReader")
                    || top.equals("FwField")) {
                if (service == null && !top.equals("RamPage") && !top.equals("MsClient")) {
                    service = frame;
                }
                continue;
            }
            // Frames are joined innermost first with an arrow, for example "A.run ← B.onClick".
            sb.append(shown == 0 ? "" : " \u2190 ").append(frame);
            if (++shown == 3) {
                break;
            }
        }
        if (shown > 0) {
            return sb.toString();
        }
        // "?" when no app frame and no fallback frame was found.
        return service == null ? "?" : service + " (a reply's callback)";
    }

    /**
     * Callers hold lock. Deferred runnables, saved preferences and Lost Data fields are left as
     * they are.
     */
    public static void resetHold() {
        heldPage = -1;
        heldSig = "";
        heldSecs = -1;
        heldWrites = 0;
        heldByTests = false;
        writeCount = 0;
        droppedWrites = 0;
        // Tags of the old hold are cleared, so later drops or burns of those payloads match
        // nothing.
        writeTags.clear();
    }

    public static EcuConfig loadPageMap(Context context) {
        if (context == null) {
            return null;
        }
        // Returns the page table of the profile behind the signature stored in preferences.
        return SignatureVerifier.resolveDescriptor(context, TuneUtil.getSignatureFromPrefs(context)).database;
    }

    public static void discardHold(Context context, String reason) {
        final int page;
        final boolean lostDataOn;
        synchronized (lock) {
            page = heldPage;
            // Nothing happens when no page is held, so discardCount and the Lost Data expectation
            // change only on a real discard.
            if (page < 0) {
                return;
            }
            resetHold();
            discardCount++;
            // lostDataState 1 means the ECU's last status already had Lost Data on, so a new one
            // cannot be seen.
            lostDataOn = lostDataState == 1;
            // unless Lost Data is already on, the ECU is expected to report it after the discard
            expectingLostData = !lostDataOn;
            expectedPage = lostDataOn ? -1 : page;
            // Counting of status reports starts only once checkWrite sees a command to another
            // page.
            expectWaits = -1;
        }
        StringBuilder m = new StringBuilder("page 0x")
                .append(b2h(page)).append(" discarded").append(" (").append(reason)
                .append("): its unburned writes are dropped");
        Utils.logAppend(m, lostDataOn ? " (the ECU's Lost Data is already on: nothing to expect)" : "", "PAGE");
        try {
            EcuConfig table = loadPageMap(context);
            int idx = findPageIndex(table, page);
            if (table != null && idx > 0) {
                BurnHelper.pendingPagesFor(table.profileName).remove(idx);
            }
        } catch (Throwable t) {
        }
        // The cached map of the discarded page is dropped whether or not the table lookup above
        // succeeded.
        BurnHelper.forgetPageMap(page);
        clearPersistedHold();
        flushDeferred();
    }

    public static void flushDeferred() {
        ArrayList<Runnable> pending;
        synchronized (lock) {
            // A snapshot is taken under the lock, so runnables deferred while these run wait for
            // the next flush.
            pending = new ArrayList<Runnable>(deferredRunnables);
            deferredRunnables.clear();
        }

        for (Runnable r : pending) {
            // Each runnable is posted wrapped, in the order it was deferred.
            mainHandler.post(new GuardedRunnable(0, r));
        }
    }

    public static void askBeforeOpenPages(final ForgeBaseActivity activity,
                                          final Runnable proceed, TableSetting... pages) {
        // The table comes from the first non-null setting; with none, conflictsWithHold returns
        // false and proceed runs.
        EcuConfig t = null;
        for (TableSetting sp : pages) {
            if (sp != null) {
                t = sp.table;
                break;
            }
        }
        askBeforeOpen(activity, t, proceed, new TaskRunner2(4, activity), pagesOf(pages));
    }

    public static boolean isHeldPageActive() {
        int p = currentHeldPage();
        synchronized (lock) {
            // Rechecked under the lock because the hold may have changed after currentHeldPage
            // returned.
            return p >= 0 && p == heldPage && heldByTests;
        }
    }

    // the held page if it belongs to the current signature, else -1
    public static int currentHeldPage() {
        if (!isHoldAllowed()) {
            return -1;
        }
        int page = -1;
        synchronized (lock) {
            if (heldPage >= 0) {
                String signature = TuneUtil.signature;
                // A hold made under another signature is hidden here but not released; checkWrite
                // releases it on the next tagged command.
                if (heldSig.equals(signature == null ? "" : signature.trim())) {
                    page = heldPage;
                }
            }
        }
        return page;
    }

    public static String b2h(int b) {
        // Here | binds looser than &, so 256 | (b & 255) always yields three hex digits starting
        // with 1. For 5 this gives "105" and returns "05"; for 300 it gives "12c" and returns
        // "2c".
        String s = Integer.toHexString(256 | b & 255);
        return s.substring(1);
    }

    public static boolean isHeldMessage(String error) {
        // Matches the error prefix that checkWrite returns.
        return error != null && error.startsWith("page held: unburned changes on page 0x");
    }

    // called on (re)link: restores a hold persisted by an earlier run
    public static void restoreHold(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }
        synchronized (lock) {
            // These per-link resets run even when hold tracking is off. linkEpoch records the
            // sequence now, so a later difference shows the app has written on this link.
            lostDataState = -1;
            lostDataNoted = false;
            heldWrites = 0;
            linkUpSeen = false;
            linkEpoch = EcuConnection.tuneSequence.get();
        }
        if (!isHoldAllowed()) {
            return;
        }
        String signature = TuneUtil.signature;
        signature = signature == null ? "" : signature.trim();
        synchronized (lock) {
            // A hold already in memory for this signature is kept as it is.
            if (heldPage >= 0 && heldSig.equals(signature)) {
                DiagnosticLog.log("PAGE", "relinked: page 0x" + b2h(heldPage)
                        + " is still held (its writes weren't burned)");
                return;
            }
        }
        Context ctx = appContext;
        // Without a context or signature nothing can be matched against the saved hold.
        if (ctx == null || signature.isEmpty()) {
            return;
        }
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("dashforge", Context.MODE_PRIVATE);
            String savedSig = prefs.getString("ramHoldSig", "");
            int page = prefs.getInt("ramHoldPage", -1);
            int secs = prefs.getInt("ramHoldSecs", -1);
            boolean byTests = prefs.getBoolean("ramHoldTests", false);
            // The saved hold is restored only for the same signature and a page that is still
            // active.
            if (page >= 0 && signature.equals(savedSig) && isKnownPage(page)) {
                synchronized (lock) {
                    // Checked again under the lock, since a hold may have been started meanwhile.
                    if (heldPage >= 0) {
                        return;
                    }
                    heldPage = page;
                    heldSig = signature;
                    heldSecs = secs;
                    heldWrites = 0;
                    heldByTests = byTests;
                    // writeCount 1 with no tags means a burn queued through checkWrite is tagged 1
                    // and releases this restored hold in onBurnWrite.
                    writeCount = 1;
                }
                DiagnosticLog.log("PAGE", new StringBuilder("page 0x").append(b2h(page))
                        .append(" had unburned writes when the app last ran: held again until it's burned or discarded")
                        .append(byTests ? " (only output tests' own settings: their stop runs on this link)" : "")
                        .toString());
                // For a tests-only hold, the signature is recorded as having tests left on, and no
                // relink task is posted.
                if (byTests) {
                    OutputTestController.rememberLeftOn(ctx, TuneUtil.getSignatureFromPrefs(ctx));
                    return;
                }
                mainHandler.post(new PageRelinkTask(page, 0));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * status1 is the Lost Data bit. Only a change from 0 to 1 counts, and lostDataState is -1
     * after each relink, so the first status of a link never counts.
     */
    public static void onLostDataStatus(Context context, int status1) {
        int held;
        boolean discarded = false;
        boolean expired = false;
        boolean dropped = false;
        synchronized (lock) {
            held = heldPage;
            // Lost Data newly set on a connection this app has written on
            if (status1 == 1 && lostDataState == 0
                    && EcuConnection.tuneSequence.get() != linkEpoch) {
                // An expected Lost Data ends the expectation. Otherwise the first unexpected one
                // on this link is noted and acted on below.
                if (expectingLostData) {
                    expectingLostData = false;
                    expectedPage = -1;
                    expectWaits = -1;
                    discarded = true;
                } else if (!lostDataNoted) {
                    lostDataNoted = true;
                    dropped = true;
                }
            } else if (expectingLostData) {
                int waits = expectWaits;
                // Counting starts at 0 in checkWrite. Each report adds 1, and the 21st report
                // takes it to 21 and gives up the expectation.
                if (waits >= 0 && (expectWaits = waits + 1) > 20) {
                    expectingLostData = false;
                    expectedPage = -1;
                    expectWaits = -1;
                    expired = true;
                }
            }
            // The latest bit is stored on every report so the next one can detect a change.
            lostDataState = status1;
        }
        if (discarded) {
            DiagnosticLog.log("PAGE", "the ECU reports Lost Data (status1 bit 1): the changes discarded on purpose");
        }
        if (expired) {
            DiagnosticLog.log("PAGE", "a discard's Lost Data didn't come after the page switch: no longer expected");
        }
        if (dropped) {
            DiagnosticLog.log("PAGE", "the ECU reports Lost Data (status1 bit 1) after this app wrote to it: changes made since the last burn were dropped"
                    .concat(held >= 0 ? " (held page 0x" + b2h(held) + ")" : ""));
            // The follow-up task is posted only when TuneUtil.isTypeOne() holds.
            if (TuneUtil.isTypeOne()) {
                mainHandler.post(new BackgroundTask8(context, 6));
            }
        }
    }

    // needBurn is the ECU's Need Burn bit at link-up
    public static void onLinkUp(int needBurn) {
        int held;
        boolean stale = false;
        boolean current;
        synchronized (lock) {
            // Only the first call after each relink does anything, since restoreHold clears
            // linkUpSeen.
            if (linkUpSeen) {
                return;
            }
            linkUpSeen = true;
            held = heldPage;
            if (held >= 0) {
                String signature = TuneUtil.signature;
                current = heldSig.equals(signature == null ? "" : signature.trim());
            } else {
                current = false;
            }
            // The hold is stale when it belongs to the current signature, the ECU reports Need
            // Burn off, and nothing was written since the relink.
            if (current && needBurn == 0 && EcuConnection.tuneSequence.get() == linkEpoch) {
                resetHold();
                stale = true;
            }
        }
        if (stale) {
            DiagnosticLog.log("PAGE", "at link-up the ECU says RAM holds nothing unburned (Need Burn off) and nothing was written on this link: page 0x"
                    + b2h(held) + "'s hold is stale (key cycled, or burned or dropped elsewhere): released");
            clearPersistedHold();
            mainHandler.post(new BackgroundTask6(11));
            flushDeferred();
            return;
        }
        // Need Burn on with a current hold posts a relink task only when prompts are enabled. Need
        // Burn on with nothing held is just logged; a hold under another signature gets neither.
        if (current && needBurn == 1) {
            if (LinkState.promptEnabled) {
                mainHandler.post(new PageRelinkTask(held, 1));
            }
        } else if (needBurn == 1 && held < 0) {
            DiagnosticLog.log("PAGE", "at link-up the ECU says RAM holds tuning changes that aren't burned (Need Burn), and this app has no record of their page");
        }
    }

    public static int findPageIndex(EcuConfig table, int page) {
        // Returns the 1-based index whose page code equals page, and 0 for no table, a negative
        // page or no match.
        if (table == null || page < 0) {
            return 0;
        }
        for (int i = 1; i <= table.pageCount; i++) {
            if (EcuConfig.pageCode(table, i) == page) {
                return i;
            }
        }
        return 0;
    }

    public static String joinPages(int[] pages) {
        StringBuilder sb = new StringBuilder();
        for (int p : pages) {
            sb.append(sb.length() == 0 ? "" : ",").append(p);
        }
        // Pages {1, 3} give "1,3", and an empty array gives "-".
        return sb.length() == 0 ? "-" : sb.toString();
    }

    public static int[] pagesOf(TableSetting... pages) {
        ArrayList<Integer> out = new ArrayList<Integer>();
        for (TableSetting sp : pages) {
            if (sp == null) {
                continue;
            }
            // The setting's unusedInt is taken as the 1-based page index, the form
            // conflictsWithHold expects.
            int p = sp.setting.unusedInt;
            if (!out.contains(p)) {
                out.add(p);
            }
        }
        // Distinct indices in first-seen order: settings on pages 2, 2 and 1 give {2, 1}.
        int[] io = new int[out.size()];
        for (int i = 0; i < io.length; i++) {
            io[i] = out.get(i);
        }
        return io;
    }

    public static void persistHold() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        // Writing under the lock keeps the four values from a single hold; apply() saves them
        // asynchronously.
        synchronized (lock) {
            if (heldPage < 0) {
                return;
            }
            try {
                context.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                        .edit()
                        .putString("ramHoldSig", heldSig)
                        .putInt("ramHoldPage", heldPage)
                        .putInt("ramHoldSecs", heldSecs)
                        .putBoolean("ramHoldTests", heldByTests)
                        .apply();
            } catch (Throwable ignored) {
            }
        }
    }

    public static String expandHeldMessage(Context context, String error) {
        if (!isHeldMessage(error) || context == null) {
            return error;
        }
        int page = -1;
        try {
            // The hex after the prefix is parsed, so "0x0a" gives 10; on a parse failure page
            // stays -1.
            page = Integer.parseInt(error.substring("page held: unburned changes on page 0x".length()).trim(), 16);
        } catch (Throwable t) {
        }
        int index = 0;
        try {
            index = findPageIndex(loadPageMap(context), page);
        } catch (Throwable t) {
        }
        // The message shows the page index when the table knows the page, otherwise its hex code.
        return TuneUtil.formatText(context, 1622,
                index > 0 ? String.valueOf(index) : "0x" + b2h(page));
    }
}
