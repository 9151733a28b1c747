package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.DashFeature;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Crank-capture auto-tune: turns start captures into Crank% and ASE% decisions, writes them
 * to the ECU, and tracks unsaved tune changes.
 */
public final class AutoTuneController {
    /**
     * Supplies the activity, the status line (setStatus, clearStatus) and the context for every
     * dialog and toast.
     */
    public final DashActivityCallbacks host;
    public final DashActivity activity;

    /**
     * Volatile so that a write from one thread is seen by reads on other threads.
     */
    public volatile boolean running;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Start history runs. It stays null until loadHistoryThen fills it, and onCaptureFinished
     * writes nothing while it is null.
     */
    public List candidateBins;
    /** The start-history load in progress, cleared when it hands its runs over. */
    public Runnable loadTask;
    public int writeCount;
    public long lastWriteMs;

    /** Key of the coolant/curve values {@link #cachedBanner} was built for. */
    public String lastSignature;
    public String cachedBanner = "";

    /**
     * Passed to setTuneDirtyStamp by markTuneDirty. It keeps -1 until something else sets it.
     */
    public int dirtyBin = -1;
    // Set when the dashboard that owns this controller is destroyed.
    public boolean stopped;
    /**
     * The ECU uptime in seconds from the last frame, when it was last compared with the stored
     * dirty uptime, and how many comparisons in a row found it lower.
     */
    public int uptime;
    public long checkedAt;
    public int restarts;

    public AutoTuneController(DashActivityCallbacks host) {
        this.host = host;
        this.activity = host.activity;
    }

    /**
     * Checks whether the ECU may be tuned right now; delivers the reason it may not, or
     * submits the safety request whose callback delivers the result.
     */
    public static void checkTuneGate(BaseListener2 callback, Context context, String name) {
        // The checks run in a fixed order: ready connection, then stored or pending quick tune,
        // then build, then torn record. Every path delivers exactly one result. Only the last path
        // delivers it later, through the callback.
        EcuConnection connection = EcuConnection.current;
        if (connection != null && connection.isReady() && !TuneController2.isActive()) {
            if (CacheState.qtSignature == null && !CacheState.signatureMismatch(context)) {
                if (!PlusUpgrade.isPlusPurchase(context)) {
                    callback.onError(TuneUtil.getStringOrFallback(context, 3247));
                    return;
                }
                String reason = TornRespace.checkTornPage(context);
                if (reason != null) {
                    callback.onError(reason);
                    return;
                }
                // Returns without delivering; SafetyCheckCallback delivers the result after the
                // page 8 read.
                connection.send(EcuConnection.readPage(8), TuneMode.SAFETY,
                        new SafetyCheckCallback(callback, context, name));
                return;
            }
            callback.onError(TuneUtil.getStringOrFallback(context, 3248));
            return;
        }
        callback.onError(TuneUtil.getStringOrFallback(context, 3246));
    }

    /** Logs the pick, shows the status-line message, and optionally a toast. */
    public final void logAndToast(String tuneName, String message, String statusLine, String toast, boolean longToast) {
        // The log line is always written. The toast is shown only when toast is non-null.
        SyncUtil.appendLogLine(activity, System.currentTimeMillis(), tuneName, message);
        host.setStatus(statusLine);
        if (toast != null) {
            Toast.makeText(host.activity, toast, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    /** Logs and surfaces a failure, then marks the tune dirty. */
    public final void reportFailure(String tuneName, String logMessage, String format) {
        // One format argument fills both the status text and the short toast.
        logAndToast(tuneName, logMessage,
                TuneUtil.formatText(activity, 3238, format),
                TuneUtil.formatText(activity, 3224, format), false);
        // Counted as a tune change even though this reports a failure.
        markTuneDirty();
    }

    /**
     * Steps the ASE% table once Crank% has converged; when ASE% has converged too, falls back
     * to the Crank% decision or holds both tables.
     */
    public final void chaseAseTarget(int bin, double aseBase, CaptureMeta meta, int aseCurrent,
                                     int crankCurrent, double target, TuneResult crankResult) {
        // Passes true here, where applyCaptureResult passes false.
        TuneResult ase = PlusUpgrade.tuneAse(
                candidateBins, aseBase, meta.binTemp, aseCurrent, target, true, crankCurrent);
        // Decision types: 0 = HOLD, 1 = APPLY, 2 = CONFIRM.
        DiagnosticLog.log("AT", "ase decision type=" + (ase.type == 1 ? "APPLY"
                : ase.type == 2 ? "CONFIRM" : "HOLD")
                + " conv=" + ase.converged + " good=" + ase.good + " base=" + formatOneDecimal(aseBase) + " -> " + ase.label);
        // ASE% met the target, so phase 2 holds both tables and nothing is written.
        if (ase.good) {
            DashPrefs.setAtPhase(activity, bin, 2);
            SyncUtil.appendLogLine(activity, System.currentTimeMillis(), CacheState.formatRounded(bin, false) + " " + ase.label,
                    "target met via ASE — holding both");
            host.setStatus(TuneUtil.formatText(activity, 3223, ase.label));
        } else if (ase.type != 0) {
            host.setStatus(TuneUtil.formatText(activity, 3225, ase.label));
            applyDecision(ase, 1, 296, meta.coolant);
        } else if (ase.converged) {
            SyncUtil.appendLogLine(activity, System.currentTimeMillis(), CacheState.formatRounded(bin, false) + " " + ase.label,
                    "re-checking Crank% with new ASE");
            if (crankResult.good) {
                DashPrefs.setAtPhase(activity, bin, 2);
            } else if (crankResult.type != 0) {
                DashPrefs.setAtPhase(activity, bin, 0);
                applyDecision(crankResult, 0, 276, meta.coolant);
            } else {
                DashPrefs.setAtPhase(activity, bin, 2);
                SyncUtil.appendLogLine(activity, System.currentTimeMillis(),
                        CacheState.formatRounded(bin, false) + " both tables converged",
                        "target " + formatTwoDecimals(target) + "s not reached — holding");
                host.setStatus(TuneUtil.formatText(activity, 3226, formatTwoDecimals(target)));
            }
        } else {
            // HOLD that has not converged: only the status changes. The phase stays put, so the
            // next capture chases ASE% again.
            host.setStatus(TuneUtil.formatText(activity, 3223, ase.label));
        }
    }

    /**
     * Applies a decision to one table. CONFIRM only asks the user; APPLY writes the two-byte
     * cell for the coolant bin when no verification runs, the ECU build is supported and
     * connected, and no quick tune may be in RAM. HOLD does nothing.
     */
    public final void applyDecision(TuneResult decision, int table, int baseOffset, double coolant) {
        int type = decision.type;
        // CONFIRM never writes; it only logs and shows a long toast.
        if (type == 2) {
            logAndToast(decision.label, "needs confirm (>20%)", "\u2699 " + decision.label, decision.label, true);
            return;
        }
        if (type == 1) {
            int binIndex = DashPrefs.curveIndex(coolant, 0);
            // A negative bin index drops the decision without a log line.
            if (binIndex >= 0) {
                // Cells are two bytes each, e.g. bin index 3 with base 276 gives offset 282.
                int offset = binIndex * 2 + baseOffset;
                int value = decision.newValue;
                String label = decision.label;
                DashActivity activity = this.activity;
                if (VerifyRecords.isRecentlyActive()) {
                    SyncUtil.appendLogLine(activity, System.currentTimeMillis(), label, "held: verification running");
                    DiagnosticLog.log("AT", "trial held: verification running (" + label + ")");
                    return;
                }
                // The log text says which check failed: an unsupported build, or a supported build
                // whose status is not OK.
                if (!PlusUpgrade.isPlusPurchase(activity) || PlusUpgrade.checkPlusSupport(activity) != CarVerificationStatus.OK) {
                    SyncUtil.appendLogLine(activity, System.currentTimeMillis(), label,
                            "held: ".concat(PlusUpgrade.isPlusPurchase(activity)
                                    ? DashForgeUtils.getWriteBlockMessage(PlusUpgrade.checkPlusSupport(activity), TuneMode.TUNE)
                                    : "this ECU isn't a supported MS3 build"));
                    return;
                }
                // When disconnected, the write is dropped with no log line.
                if (EcuConnection.isConnected()) {
                    boolean tuneActive = DashPrefs.dashPrefs(activity).getBoolean("tuneActive", false);
                    // While tuneActive is false, any pending or stored quick tune holds the write.
                    if (!tuneActive && (CacheState.qtSignature != null || CacheState.signatureMismatch(activity))) {
                        SyncUtil.appendLogLine(activity, System.currentTimeMillis(), label, "held: a quick tune may be in RAM");
                        return;
                    }
                    // Big-endian 16-bit cell value.
                    byte high = (byte) (value >> 8 & 0xff);
                    // e.g. value 300 gives bytes 0x01, 0x2C. Bits above 16 are dropped.
                    byte low = (byte) (value & 0xff);
                    byte[] cell = {high, low};
                    // The write goes to page 8. CellWriteCallback gets the cell, value, table,
                    // coolant and the tuneActive flag read just before the write.
                    EcuConnection.current.send(EcuConnection.writeRequest(cell, 8, offset), null,
                            new SerialWriteCallback(this, offset, cell, label, value, table, coolant, tuneActive));
                }
            }
        }
    }

    /** Runs the ASE% decision for this capture and applies it. */
    public final void applyCaptureResult(double aseBase, CaptureMeta meta, int aseCurrent, double target, int crankCurrent) {
        // Always targets table 1 (ASE%) at base offset 296.
        applyDecision(PlusUpgrade.tuneAse(candidateBins, aseBase, meta.binTemp, aseCurrent, target, false, crankCurrent),
                1, 296, meta.coolant);
    }

    /** Shows the save choice dialog for a tune with unsaved changes. */
    public final void showTuneChoiceDialog(Activity anchor, final TaskRunnable3 decide) {
        final DashActivity activity = this.activity;
        // n both picks the plural form and fills the title.
        int n = DashPrefs.getTuneDirtyN(activity);
        new AlertDialog.Builder(anchor)
                .setTitle(TuneUtil.formatPlural(activity, 3240, n, n))
                .setMessage(TuneUtil.getStringOrFallback(activity, 3241))
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 3242),
                        new DialogButtonListener(this, anchor, decide, 0))
                .setNeutralButton(TuneUtil.getStringOrFallback(activity, 3243),
                        new DialogClickListener2(6, this, decide))
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                .show();
    }

    /** Formats a double without the locale decimal-comma issue. */
    public static String formatTwoDecimals(double d) {
        // e.g. 0.8 gives "0.80". NaN is spelled out instead of being formatted.
        return Double.isNaN(d) ? "NaN" : String.format(Locale.US, "%.2f", d);
    }
    public static String formatOneDecimal(double d) {
        return Double.isNaN(d) ? "NaN" : String.format(Locale.US, "%.1f", d);
    }

    /** Appends the correction note for the given table, using the candidate bin nearest
     *  to the coolant temperature, on its own line. */
    public final void appendCoolantNote(StringBuilder sb, double coolantF, int tableIndex, double curveValue) {
        List candidates = candidateBins;
        // The bins are boxed Doubles.
        ArrayList bins = CacheState.uniqueRpmBins(tableIndex, candidates);
        CurveSettings axis;
        // With no bins, describeCorrection receives a null axis.
        if (bins.isEmpty()) {
            axis = null;
        } else {
            double coolantAnchor = (Double) bins.get(0);
            double bestDistance = Double.MAX_VALUE;
            for (Object bin : bins) {
                double value = (Double) bin;
                double distance = Math.abs(value - coolantF);
                // A strict < means a tie keeps the earlier bin. A NaN coolant never compares
                // smaller, so the first bin is used.
                if (distance < bestDistance) {
                    coolantAnchor = value;
                    bestDistance = distance;
                }
            }
            // e.g. bins 50 and 70 with coolant 60 anchor at 50.
            axis = CacheState.fitCurve(candidates, tableIndex, coolantAnchor);
        }
        DashActivity activity = this.activity;
        String note = CacheState.describeCorrection(activity, axis, tableIndex, curveValue,
                UnitConverter.isMetric(activity, "gauge.coolant"), DashPrefs.dashModel);
        if (note != null) {
            // Notes are newline-separated, and no newline goes before the first one.
            if (sb.length() > 0) sb.append("\n");
            sb.append(note);
        }
    }

    /**
     * Handles a finished start capture: logs it and, with auto-tune enabled and unlocked,
     * steps the Crank% or ASE% table for the captured temperature bin.
     */
    public final void onCaptureFinished(File log, Map meta) {
        // A null log is ignored entirely, without even the diagnostic line.
        if (log == null) return;
        CaptureMeta m = null;
        if (meta != null) {
            m = new CaptureMeta();
            m.binTemp = TableFiles.parseDoubleValue("binTemp", meta);
            m.coolant = TableFiles.parseDoubleValue("coolant", meta);
            m.crankVal = TableFiles.parseDoubleValue("crankVal", meta);
            m.aseVal = TableFiles.parseDoubleValue("aseVal", meta);
            m.crank = TableFiles.parseDoubleValue("crank", meta);
            // Only the exact string "1" counts as caught.
            m.caught = "1".equals(TableFiles.getValue("caught", meta)) ? 1 : 0;
        }
        // Always log the capture, so a missing/skipped tune is visible in the logs.
        DiagnosticLog.log("AT", "start captured file=" + log.getName()
                + " autotune=" + DashPrefs.dashPrefs(activity).getBoolean("autotune", false)
                + " optimize=" + DashPrefs.dashPrefs(activity).getBoolean("optimize", false)
                + " connected=" + EcuConnection.isConnected()
                + (m == null ? " (meta parse failed)" : " caught=" + m.caught + " bin=" + formatOneDecimal(m.binTemp)
                + " crankVal=" + formatOneDecimal(m.crankVal) + " aseVal=" + formatOneDecimal(m.aseVal)
                + " crankDur=" + formatOneDecimal(m.crank)));
        if (!DashPrefs.dashPrefs(activity).getBoolean("autotune", false) || !TuneUtil.isNativeMs3()) return;
        if (!DashPrefs.securePrefs(activity).getBoolean("experimentalUnlocked", false)) return;
        // Crank-capture tuning is a DashForge Pro feature.
        if (!InstallIds.isUnlocked(activity, DashFeature.VE_AUTOTUNE)) {
            SyncUtil.appendLogLine(activity, System.currentTimeMillis(), "start captured", "held: not unlocked");
            DiagnosticLog.log("AT", "held: not unlocked (cranking auto-tune is DashForge Pro's)");
            return;
        }
        // A capture whose meta failed to parse is logged above, then dropped here.
        if (m == null || m.caught != 1) return;
        if (Double.isNaN(m.binTemp)) return;
        // The rounded bin keys the "atbin_", "atphase_" and "bestCrank_" prefs, e.g. 71.6 gives
        // 72.
        int bin = (int) Math.round(m.binTemp);
        // Capture the baseline once, on the first eligible run.
        if (LocationState.loadBaseline(activity) == null && DashPrefs.hasCurve()) {
            LocationState.saveBaseline(activity, System.currentTimeMillis());
            DiagnosticLog.log("CP", "baseline captured (auto-tune first run)");
        }
        // Track the per-bin best crank time.
        if (m.crank > 0 && m.crank < activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getFloat("bestCrank_" + bin, Float.MAX_VALUE)) {
            activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                    .edit().putFloat("bestCrank_" + bin, (float) m.crank).apply();
            SyncUtil.appendLogLine(activity, System.currentTimeMillis(),
                    String.format(Locale.US, "%s new best %.2fs", CacheState.formatRounded(bin, false), m.crank),
                    "new best");
        }
        if (!EcuConnection.isConnected() || candidateBins == null) return;
        // Per-bin enable: skip a bin the user toggled off (on by default).
        if (!DashPrefs.dashPrefs(activity).getBoolean("atbin_" + bin, true)) {
            DiagnosticLog.log("AT", "bin " + bin + "°F auto-tune disabled — skipping");
            return;
        }
        // Phase per bin: 0 = Crank%, 1 = ASE%, 2 = both tables held.
        // Prefer the saved baseline values, else the captured ones.
        double coolant = LocationState.baselineValue(LocationState.loadBaseline(activity), m.binTemp, 0);
        if (Double.isNaN(coolant)) coolant = m.crankVal;
        double aseBase = LocationState.baselineValue(LocationState.loadBaseline(activity), m.binTemp, 1);
        if (Double.isNaN(aseBase)) aseBase = m.aseVal;
        // Target crank time in seconds.
        double target = DashPrefs.dashPrefs(activity).getFloat("atTarget", 0.80f);
        // Current cell values rounded to whole numbers.
        int crankPp = (int) Math.round(m.crankVal);
        int asePp = (int) Math.round(m.aseVal);
        int phase = DashPrefs.dashPrefs(activity).getInt("atphase_" + bin, 0);
        TuneResult crankResult = PlusUpgrade.tuneSeries(candidateBins,
                coolant, m.binTemp, crankPp, target, 0, 1, 10000, "Crank%");
        DiagnosticLog.log("AT", "crank decision type=" + (crankResult.type == 1 ? "APPLY"
                : crankResult.type == 2 ? "CONFIRM" : "HOLD")
                + " conv=" + crankResult.converged + " good=" + crankResult.good + " base=" + formatOneDecimal(coolant) + " -> " + crankResult.label);
        // Even with Crank% good, the ASE% decision still runs below.
        if (crankResult.good) {
            // Target met: hold both tables (no rewrite when already at phase 2).
            if (phase != 2) {
                DashPrefs.setAtPhase(activity, bin, 2);
                SyncUtil.appendLogLine(activity, System.currentTimeMillis(), CacheState.formatRounded(bin, false) + " " + crankResult.label,
                        "target met — holding both tables");
            }
            host.setStatus(TuneUtil.formatText(activity, 3223, crankResult.label));
            applyCaptureResult(aseBase, m, asePp, target, crankPp);
            return;
        }
        // A crank time back above target ends the hold and resumes Crank% correction.
        if (phase == 2) {
            DashPrefs.setAtPhase(activity, bin, 0);
            SyncUtil.appendLogLine(activity, System.currentTimeMillis(), CacheState.formatRounded(bin, false) + " crank time back above target",
                    "resuming auto-tune");
            phase = 0;
        }
        if (phase == 0) {
            // A Crank% step and the ASE% decision are both applied from the same capture.
            if (crankResult.type != 0) {
                applyDecision(crankResult, 0, 276, m.coolant);
                applyCaptureResult(aseBase, m, asePp, target, crankPp);
            } else if (crankResult.converged) {
                // Crank% converged without reaching the target: move on to ASE%.
                DashPrefs.setAtPhase(activity, bin, 1);
                SyncUtil.appendLogLine(activity, System.currentTimeMillis(), CacheState.formatRounded(bin, false) + " " + crankResult.label,
                        "crank time still >" + formatTwoDecimals(target) + "s → chasing ASE%");
                chaseAseTarget(bin, aseBase, m, asePp, crankPp, target, crankResult);
            } else {
                host.setStatus(TuneUtil.formatText(activity, 3223, crankResult.label));
                applyCaptureResult(aseBase, m, asePp, target, crankPp);
            }
            return;
        }
        // phase == 1: keep chasing ASE%.
        chaseAseTarget(bin, aseBase, m, asePp, crankPp, target, crankResult);
    }

    /** Loads the start history (cached, or on a background thread), then runs [onReady]. */
    public final void loadHistoryThen(final TaskRunnable onReady) {
        File starts = FileScanHelper.getStartsFolder(activity);
        List runs = CacheState.cachedRunsFor(starts);
        if (runs != null) {
            // Clearing lastSignature forces the banner notes to rebuild against the new history.
            candidateBins = runs;
            lastSignature = null;
            // On the cached path, onReady runs on the caller's thread before this returns.
            if (onReady != null) onReady.run();
            return;
        }
        // Otherwise the history is loaded on a new "start-history" thread.
        new Thread(new TaskRunnable(5, this, starts, onReady, false), "start-history").start();
    }

    /** Marks the tune as changed and counts the change. */
    public final void markTuneDirty() {
        DashActivity activity = this.activity;
        DashPrefs.setTuneDirty(activity, true);
        // The count is read from "tuneDirtyN" and incremented, so it grows by one on every call.
        DashPrefs.setTuneDirtyN(activity, DashPrefs.dashPrefs(activity).getInt("tuneDirtyN", 0) + 1);
        DashPrefs.setTuneDirtyStamp(activity, dirtyBin, System.currentTimeMillis());
        host.clearStatus();
    }
}
