/*
 * Callback with two roles, chosen by the constructor, that share untyped fields holding different
 * objects in each role. As a read callback it logs a failed reconnect step and moves
 * OutputTestController on to the next step. As a value listener it screens a reading, then either
 * reverts to the cached tune or loads a named tune and uploads it. Every onValue path either
 * clears the cache state for this token with the done runnable, or returns after starting an
 * upload whose handler receives both.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;

public final class QuickTuneCallback implements ReadCallback3, ValueListener {
    public final Object subject;
    public final int index;
    public final Object peer;
    public final Object payload;
    public final boolean flag;
    public final String name;

    /**
     * Read-callback form: subject is the step list, peer the Context, payload the EcuConfig and
     * index the current step.
     */
    public QuickTuneCallback(int index, EcuConfig config, Context context, String name, ArrayList pages, boolean flag) {
        this.subject = pages;
        this.index = index;
        this.peer = context;
        this.payload = config;
        this.flag = flag;
        this.name = name;
    }

    @Override
    public void onResult(ChunkedMessage message) {
        ArrayList arrayList = (ArrayList) this.subject;
        boolean compressed = message.compressed;
        int i = this.index;
        // A false compressed flag counts as a failed step. Its page is logged as its low byte in
        // hex, so a byte page of -12 prints as f4, not fffffff4.
        if (!compressed) {
            StringBuilder sb = new StringBuilder("reconnect stop: page 0x");
            sb.append(Integer.toHexString(((ReconnectStep) arrayList.get(i)).page & 255));
            sb.append(" @");
            sb.append(((ReconnectStep) arrayList.get(i)).address);
            sb.append(": ");
            Utils.logAppend(sb, message.name, "OUTTEST");
        }
        Context context = (Context) this.peer;
        EcuConfig config = (EcuConfig) this.payload;
        int next = i + 1;
        // The flag passed on is true if this callback was created with true or this step failed.
        boolean failed = this.flag || !compressed;
        OutputTestController.stepReconnectStop(next, config, context, this.name, arrayList, failed);
    }

    /**
     * Value-listener form: subject is the Activity, peer the done runnable, payload the request
     * whose target names the tune, and flag selects revert instead of apply.
     */
    public QuickTuneCallback(Activity activity, int index, Runnable done, boolean flag, String name, ResultHandler request) {
        this.subject = activity;
        this.index = index;
        this.peer = done;
        this.flag = flag;
        this.name = name;
        this.payload = request;
    }

    @Override
    public void onValue(double d) {
        Activity activity = (Activity) this.subject;
        // A null or finishing activity skips all work and only clears the cache state at the end
        // of the method.
        if (activity != null && !activity.isFinishing()) {
            // RPM checks are skipped only when high-RPM swaps are allowed and experimental features are unlocked
            if (!DashPrefs.dashPrefs((Activity) this.subject).getBoolean("allowHighRpmSwap", false)
                    || !DashPrefs.securePrefs((Activity) this.subject).getBoolean("experimentalUnlocked", false)) {
                Activity current = (Activity) this.subject;
                if (current == null || current.isFinishing()) {
                    CacheState.clearIfCurrent(this.index, (Runnable) this.peer);
                    return;
                }
                // NaN aborts with a dialog whose message differs between revert and apply.
                if (Double.isNaN(d)) {
                    new AlertDialog.Builder((Activity) this.subject).setTitle(TuneUtil.getStringOrFallback((Activity) this.subject, 3524))
                            .setMessage(TuneUtil.getStringOrFallback((Activity) this.subject, this.flag ? 3526 : 3525))
                            .setPositiveButton(TuneUtil.getStringOrFallback((Activity) this.subject, 10), null).show();
                    CacheState.clearIfCurrent(this.index, (Runnable) this.peer);
                    return;
                }
                // Readings above 2000 abort; 2450 is shown in the dialog next to the 2000 limit,
                // while exactly 2000 passes.
                if (d > 2000.0d) {
                    new AlertDialog.Builder((Activity) this.subject).setTitle(TuneUtil.getStringOrFallback((Activity) this.subject, 3421))
                            .setMessage(TuneUtil.formatText((Activity) this.subject, this.flag ? 3527 : 3528, Double.valueOf(d),
                            Integer.valueOf(2000))).setPositiveButton(TuneUtil.getStringOrFallback((Activity) this.subject, 10), null).show();
                    CacheState.clearIfCurrent(this.index, (Runnable) this.peer);
                    return;
                }
            }
            boolean revert = this.flag;
            Activity host = (Activity) this.subject;
            int token = this.index;
            String signature = "";
            // Revert needs a non-empty, verified signature plus a cached table whose saved
            // signature equals it; only then does an upload start.
            if (revert) {
                Runnable done = (Runnable) this.peer;
                if (TuneUtil.signature != null) {
                    signature = TuneUtil.signature.trim();
                }
                if (!signature.isEmpty() && SignatureVerifier.isVerified(host, signature)) {
                    if (CacheState.cachedTable != null) {
                        String daily = CacheState.savedSignature;
                        if (daily != null && signature.equals(daily)) {
                            // Per the >= 0 checks, a negative value means no page is held. A held
                            // page equal to activeRunId is discarded before uploading; any other
                            // held page blocks the revert with a message naming it.
                            int held = RamHold.currentHeldPage();
                            if (held >= 0 && held == CacheState.activeRunId) {
                                RamHold.discardHold(host, "quick-tune revert: the daily tune is the flash's");
                            } else if (held >= 0) {
                                CacheState.toast(host, TuneUtil.formatText(host, 3543,
                                        RamHold.expandHeldMessage(host, "page held: unburned changes on page 0x".concat(RamHold.b2h(held)))));
                                CacheState.clearIfCurrent(token, done);
                                return;
                            }
                            CacheState.toast(host, TuneUtil.getStringOrFallback(host, 3430));
                            // Returns without clearing, because the token and done runnable go to
                            // the ExportResult.
                            TuneTransfer.upload(host, "quicktune-current", false, null, new ExportResult(token, 5, host, done));
                            return;
                        }
                    }
                    // Resetting all three fields leaves cachedTable null, so later reverts come
                    // back to this branch until a new table is stored.
                    CacheState.qtSignature = null;
                    CacheState.cachedTable = null;
                    CacheState.savedSignature = null;
                    CacheState.clearIfCurrent(token, done);
                    CacheState.toast(host, TuneUtil.getStringOrFallback(host, 3539));
                    return;
                }
                CacheState.toast(host, TuneUtil.getStringOrFallback(host, 3538));
                CacheState.clearIfCurrent(token, done);
                return;
            }
            // Apply path: the target must resolve to a stored tune with pages, the signature must
            // be non-empty, checkLinkAccess must return OK, and validateBeforeWrite must return
            // null before uploading.
            String tuneName = this.name;
            ResultHandler request = (ResultHandler) this.payload;
            Runnable done = (Runnable) this.peer;
            String wanted = (String) request.target;
            TuneEntry match = null;
            // A null or empty target skips the search, leaving match null and leading to the
            // not-found toast.
            if (wanted != null && !wanted.isEmpty()) {
                // exact name first, then a case-insensitive match
                ArrayList tunes = TuneStore.listTunes(host, null);
                for (Object o : tunes) {
                    TuneEntry entry = (TuneEntry) o;
                    if (wanted.equals(entry.name)) {
                        match = entry;
                        break;
                    }
                }
                // The second pass runs only when no exact match exists. With tunes "Track" then
                // "track" stored, a target of "track" picks the exact one even though "Track"
                // comes first.
                if (match == null) {
                    for (Object o : tunes) {
                        TuneEntry entry = (TuneEntry) o;
                        if (wanted.equalsIgnoreCase(entry.name)) {
                            match = entry;
                            break;
                        }
                    }
                }
            }
            if (match == null) {
                CacheState.toast(host, TuneUtil.formatText(host, 3529, (String) request.target));
                CacheState.clearIfCurrent(token, done);
                return;
            }
            OfflineResult file = TuneStore.readTune(host, match);
            if (file != null && !file.pages.isEmpty()) {
                if (TuneUtil.signature != null) {
                    signature = TuneUtil.signature.trim();
                }
                // When TuneUtil.signature is null, signature keeps its initial empty value, so a
                // missing signature is handled like a blank one.
                if (signature.isEmpty()) {
                    CacheState.toast(host, TuneUtil.getStringOrFallback(host, 3531));
                    CacheState.clearIfCurrent(token, done);
                    return;
                }
                TuneMode mode = TuneMode.QUICK_TUNE;
                CarVerificationStatus access = DashForgeUtils.checkLinkAccess(host, signature, mode);
                if (access != CarVerificationStatus.OK) {
                    CacheState.toast(host, DashForgeUtils.getWriteBlockText(host, access, mode));
                    CacheState.clearIfCurrent(token, done);
                    return;
                }
                // A non-null result is shown as the dialog message and stops the write; null lets
                // it proceed.
                String reason = TuneTransfer.validateBeforeWrite(host, file, mode);
                if (reason != null) {
                    new AlertDialog.Builder(host).setTitle(TuneUtil.getStringOrFallback(host, 3532)).setMessage(reason)
                            .setPositiveButton(TuneUtil.getStringOrFallback(host, 10), null).show();
                    CacheState.clearIfCurrent(token, done);
                    return;
                }
                CacheState.toast(host, TuneUtil.getStringOrFallback(host, 3430));
                // Returns without clearing; TableHandler receives the token, done runnable, loaded
                // file and tune name.
                TuneTransfer.upload(host, "quicktune-current", false, null, new TableHandler(token, host, done, file, tuneName));
                return;
            }
            CacheState.toast(host, TuneUtil.formatText(host, 3530, (String) request.target));
            CacheState.clearIfCurrent(token, done);
            return;
        }
        CacheState.clearIfCurrent(this.index, (Runnable) this.peer);
    }
}
