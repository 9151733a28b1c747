/*
 * Drives the dashboard's tune status views: a status line about the active or local tune profile,
 * a torn-page or unsaved-change counter, a log dialog, and one banner that shows either
 * start-recording AFR state or live coolant correction notes. The views are assigned from outside;
 * refreshStatus and refreshDirtyCount return early while their view is null, but the banner
 * methods need bannerView set. refreshStatus throttles its profile file checks through
 * lastStatusCheck. showEngineOff shares a note cache with AutoTuneController through its
 * lastSignature and cachedBanner fields.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cc.mibevo.dashforge.DashActivity;

import java.util.ArrayList;
import java.util.List;

public final class TuneStatusPanel2 {
    public final DashActivity activity;
    public TextView statusView;
    public TextView dirtyCountView;
    public TextView bannerView;
    /**
     * Results of the throttled profile checks, reused by every refreshStatus call between checks.
     */
    public boolean updateAvailable, hasLocalProfile;
    /**
     * elapsedRealtime of the last profile check; starting at 0 makes the first refresh run the
     * checks once uptime passes 10 s.
     */
    public long lastStatusCheck;
    public String bannerCache;
    public int shownCel, lastCel;
    public long bannerTimestamp = 0;
    public TextView dialogLabelView;
    public TextView extraView;

    public TuneStatusPanel2(DashActivity activity) {
        this.activity = activity;
    }

    /**
     * Banners start hidden with 8 dp horizontal and 7 dp vertical padding; showState and
     * showEngineOff make them visible.
     */
    public final TextView makeBanner(float sizeSp, boolean bold) {
        DashActivity activity = this.activity;
        TextView tv = new TextView(activity);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(sizeSp);
        if (bold) tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setPadding(TuneUtil.dpToPixels(activity.getResources(), 8), TuneUtil.dpToPixels(activity.getResources(), 7), TuneUtil.dpToPixels(activity.getResources(), 8), TuneUtil.dpToPixels(activity.getResources(), 7));
        tv.setVisibility(View.GONE);
        return tv;
    }

    /** Shows an info dialog with [title] and the [lines] (else [fallback]), a close button,
     *  the [neutralLabel] action, and an extra negative action only when there are lines. */
    public final void showInfoDialog(String title, final String copyTitle,
                                ArrayList lines, String fallback, String neutralLabel,
                                DialogInterface.OnClickListener onNeutral,
                                DialogInterface.OnClickListener onNegative) {
        final DashActivity activity = this.activity;
        // Entries are separated by blank lines; an empty list shows the fallback text instead, and
        // a null list would throw here.
        String body = lines.isEmpty() ? fallback : FaultCodes.join("\n\n", lines);
        boolean copyEnabled = !lines.isEmpty();
        // The negative-button listener gets copyTitle and onNegative, and is built only when there
        // is at least one line.
        DialogInterface.OnClickListener onCopy = copyEnabled
                ? new DialogButtonListener(this, copyTitle, onNegative, 1) : null;
        // A null negative label and listener leave that button out when lines is empty.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 779), null)
                .setNeutralButton(neutralLabel, onNeutral)
                .setNegativeButton(copyEnabled ? TuneUtil.getStringOrFallback(activity, 843) : null,
                        onCopy)
                .show();
    }

    /** Refreshes the tune status line; the profile file checks run at most every 10 s. */
    public final void refreshStatus() {
        if (statusView == null) return;
        TuneController2 tune = TuneController2.instance;
        long now = SystemClock.elapsedRealtime();
        // For example, a check at now = 50000 ms skips every refresh until now passes 60000 ms.
        if (now - lastStatusCheck > 10_000) {
            lastStatusCheck = now;
            // The profile name comes from the running controller's payload, else from the tune
            // found active on disk.
            String profile = tune != null ? (String) tune.payload : TuneController.findActiveTune(activity);
            // A local profile only counts when no controller is running.
            hasLocalProfile = tune == null && FileImporter.findTuneByName(activity, profile) != null;
            updateAvailable = LapStorage.hasValidSwitchForCar(activity, profile);
        }
        String text = null;
        if (tune != null) {
            int mismatches = tune.getMismatchCount();
            // For a stale tune, the reason is picked in order: a respace result gives 820, then
            // any failed pages give 821, else 822. The mismatch count follows, plus the 823 suffix
            // when it is above zero.
            if (tune.stale) {
                text = TuneUtil.formatText(activity, 819,
                        TuneUtil.getStringOrFallback(activity, tune.respace(activity) != null ? 820
                                : !((OfflineResult) tune.host).failedPages.isEmpty() ? 821 : 822),
                        mismatches, mismatches > 0 ? TuneUtil.getStringOrFallback(activity, 823) : "");
            } else if (mismatches > 0) {
                text = TuneUtil.formatText(activity, 824, mismatches);
            }
        } else if (hasLocalProfile) {
            text = TuneUtil.getStringOrFallback(activity, 825);
        }
        // The update notice has the lowest priority and shows only when no other text was chosen.
        if (text == null && updateAvailable) text = TuneUtil.getStringOrFallback(activity, 826);

        if (text == null) statusView.setVisibility(View.GONE);
        else {
            // Text is set only when it changes, so an unchanged line is not rewritten on every
            // refresh.
            if (!text.equals(statusView.getText().toString())) statusView.setText(text);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the torn-page warning when a matching record exists, else the number of
     *  unsaved tune changes, else hides the view. */
    public final void refreshDirtyCount() {
        DashActivity activity = this.activity;
        if (dirtyCountView == null) return;
        TuneStatusPanel torn = null;
        // Any failure while finding the descriptor or loading the record is treated as no torn
        // record.
        try { torn = TornRespace.loadMatchingRecord(activity, SignatureVerifier.findDescriptor(activity, TuneUtil.getSignatureFromPrefs(activity))); } catch (Throwable ignored) { /* treat as no torn */ }
        boolean trustedTorn = torn != null;
        // A torn-page warning outranks the unsaved-change count.
        if (trustedTorn) {
            dirtyCountView.setText(TuneUtil.getStringOrFallback(activity, 3750));
            dirtyCountView.setVisibility(View.VISIBLE);
        } else if (DashPrefs.hasTuneChanges(activity)) {
            // This reads the same "tuneDirtyN" counter that AutoTuneController.markTuneDirty
            // increments.
            int n = DashPrefs.dashPrefs(activity).getInt("tuneDirtyN", 0);
            dirtyCountView.setText(TuneUtil.formatPlural(activity, 827, n, n));
            dirtyCountView.setVisibility(View.VISIBLE);
        } else dirtyCountView.setVisibility(View.GONE);
    }

    /** Shows the log dialog with the last 100 entries. */
    public final void showActionDialog() {
        DashActivity activity = this.activity;
        // The dialog shows the last 100 log lines; OverlayAction 0 serves the neutral button, and
        // OverlayAction 1 serves the negative one only when lines exist.
        showInfoDialog(TuneUtil.getStringOrFallback(activity, 830), TuneUtil.getStringOrFallback(activity, 833),
                PermissionHelper.log.readLastLines(100),
                TuneUtil.getStringOrFallback(activity, 831), TuneUtil.getStringOrFallback(activity, 832),
                new OverlayAction(this, 0),
                new OverlayAction(this, 1));
    }

    // ---- Start-recording status banner ----

    /** Shows the start banner: [prefix], the actual AFR against its target, and the
     *  gamma enrichment when known. Hidden when the "startBanner" setting is off. */
    public final void showState(byte[] pageData, boolean wideFrame, double actualAfr, String prefix, int bgColor) {
        DashActivity activity = this.activity;
        boolean enabled = activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("startBanner", true);
        // The setting defaults to true, so the banner shows unless the user turned it off.
        if (!enabled) { bannerView.setVisibility(View.GONE); return; }

        double afrTarget = ChannelRegistry2.getValue("afrtgt1", pageData, wideFrame);
        double gammaNow = ChannelRegistry2.getValue("gammaEnrich", pageData, wideFrame);
        StringBuilder sb = new StringBuilder(prefix);

        // Only compare AFRs when both the actual and the target value are in a sane range.
        if (actualAfr >= 9 && actualAfr <= 20 && afrTarget >= 9 && afrTarget <= 22) {
            // The verdict uses a ±0.3 band: with a 14.7 target, 13.0 is below 14.4 and gives 850,
            // 15.2 is above 15.0 and gives 851, and 14.9 gives 852.
            String verdict = TuneUtil.getStringOrFallback(activity, actualAfr < afrTarget - 0.3 ? 850
                    : actualAfr > afrTarget + 0.3 ? 851 : 852);
            sb.append(TuneUtil.formatText(activity, 853, actualAfr, afrTarget, verdict));
        } else {
            sb.append(TuneUtil.getStringOrFallback(activity, 854));
        }
        // Gamma enrichment is appended only when the channel read is not NaN.
        if (!Double.isNaN(gammaNow)) sb.append(TuneUtil.formatText(activity, 855, gammaNow));

        bannerView.setText(sb.toString());
        bannerView.setTextColor(Color.WHITE);
        bannerView.setBackgroundColor(bgColor);
        bannerView.setVisibility(View.VISIBLE);
    }

    // ---- Live banner ----

    /** Updates the live banner: the recording header and, with "optimize" on and start
     *  history loaded, the coolant correction notes. The notes are cached until the
     *  coolant, curve values or history size change. */
    public final void showEngineOff(byte[] pageData, boolean wideFrame) {
        // The recording header appears only while the capture recorder is capturing.
        String recHeader = CaptureRecorder.INSTANCE.capturing
                ? TuneUtil.getStringOrFallback(activity, 849) : "";

        String warmupNote = "";
        DashActivity activity = this.activity;
        AutoTuneController autoTune = activity.autoTune;
        if (DashPrefs.dashPrefs(autoTune.activity).getBoolean("optimize", false)) {
            List bins = autoTune.candidateBins;
            // candidateBins stays null until the start history has been loaded into
            // AutoTuneController.
            if (bins != null && !bins.isEmpty()) {
                double coolant = ChannelRegistry2.getValue("coolant", pageData, wideFrame);
                if (!Double.isNaN(coolant)) {
                    double crankPct = DashPrefs.hasCurve()
                            ? DashPrefs.lookupCurve(coolant, 0) : Double.NaN;
                    double asePct = DashPrefs.hasCurve()
                            ? DashPrefs.lookupCurve(coolant, 1) : Double.NaN;
                    // The key joins coolant, both curve values and history size, e.g.
                    // "180.0/45.0/120.0/12", and any change rebuilds the notes. Without a curve
                    // both values read "NaN".
                    String sig = coolant + "/" + crankPct + "/" + asePct + "/" + autoTune.candidateBins.size();
                    if (sig.equals(autoTune.lastSignature)) {
                        warmupNote = autoTune.cachedBanner;
                    } else {
                        StringBuilder reason = new StringBuilder();
                        // Table 0 gives the Crank% note and table 1 the ASE% note; each is added
                        // only when describeCorrection returns one.
                        autoTune.appendCoolantNote(reason, coolant, 0, crankPct);
                        autoTune.appendCoolantNote(reason, coolant, 1, asePct);
                        autoTune.lastSignature = sig;
                        // The cached note keeps a leading newline, which is stripped below on
                        // every use.
                        warmupNote = (reason.length() == 0 ? "" : "\n" + reason.toString());
                        autoTune.cachedBanner = warmupNote;
                    }
                }
            }
        }
        // Stripping the newline keeps the banner from starting with a blank line when there is no
        // header.
        if (warmupNote.startsWith("\n")) warmupNote = warmupNote.substring(1);

        if (recHeader.isEmpty() && warmupNote.isEmpty()) { bannerView.setVisibility(View.GONE); return; }
        StringBuilder sb = new StringBuilder();
        if (!recHeader.isEmpty()) sb.append(recHeader);
        if (!warmupNote.isEmpty()) { if (sb.length() > 0) sb.append("\n"); sb.append(warmupNote); }
        bannerView.setText(sb.toString());
        // The live banner uses a fixed light-on-dark ARGB palette, unlike showState, whose
        // background comes from the caller.
        bannerView.setTextColor(0xFFE8EAED);
        bannerView.setBackgroundColor(0xFF14171B);
        bannerView.setVisibility(View.VISIBLE);
    }
}
