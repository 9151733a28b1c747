/*
 * Runs one of several unrelated jobs, picked by taskType, which is set by the constructor that
 * built the task; run() switches on it and casts the four Object slots to the types that job
 * needs. Jobs that load files, logs or laps, or make a network request, pass their result back to
 * the main thread by posting a BackgroundTask7 that carries a case number, this task and the
 * result. Other jobs update an activity or dialog directly. Any taskType without its own case
 * falls to the default case, which blinks a view and reposts itself every 550 ms while a dialog is
 * showing. A slot holding the wrong type for the chosen job fails its cast with
 * ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.CloudFilesActivity;
import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.LapCompareActivity;
import cc.mibevo.dashforge.LogViewerActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.WarningsActivity;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

// Multi-purpose task; taskType selects what run() does with the four argument slots.
public final class ActionTask2 implements Runnable {
    /**
     * Selects the branch of run(). Values 0 to 13 have their own case; any other value runs the
     * default blink case.
     */
    public final int taskType;
    /**
     * The meaning of each slot depends on taskType. Constructors assign slots by parameter name,
     * not by position, so the parameter order differs from one constructor to the next.
     */
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    public final Object fourthArg;

    /**
     * Builds a type 9 task. Its run() passes all four slots unchanged to
     * CacheState.requestQuickTune.
     */
    public ActionTask2(Activity firstArg, String secondArg, ResultHandler thirdArg, Runnable fourthArg) {
        this.taskType = 9;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
    }

    /**
     * Lets the caller choose taskType; parameters arrive in the order fourth, second, first,
     * third. When the second argument is statically a String, Java picks this overload over the
     * all-Object one below because it is more specific.
     */
    public ActionTask2(Object fourthArg, String secondArg, Object firstArg, Object thirdArg, int taskType) {
        this.taskType = taskType;
        this.fourthArg = fourthArg;
        this.secondArg = secondArg;
        this.firstArg = firstArg;
        this.thirdArg = thirdArg;
    }

    /**
     * Lets the caller choose taskType, with the order fourth, first, third, second. Check which
     * overload a call resolves to before reordering its arguments.
     */
    public ActionTask2(Object fourthArg, Object firstArg, Object thirdArg, Object secondArg, int taskType) {
        this.taskType = taskType;
        this.fourthArg = fourthArg;
        this.firstArg = firstArg;
        this.thirdArg = thirdArg;
        this.secondArg = secondArg;
    }

    /**
     * Type 1 shows the cloud result. secondArg is the fetched text, or null on failure, and
     * thirdArg is the response used to build the error.
     */
    public ActionTask2(CloudSyncTask fourthArg, String secondArg, ServiceResponse thirdArg, String firstArg) {
        this.taskType = 1;
        this.fourthArg = fourthArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.firstArg = firstArg;
    }

    /**
     * Type 8 posts a trial request whose JSON body is built from the three strings.
     */
    public ActionTask2(Context fourthArg, String secondArg, String firstArg, String thirdArg) {
        this.taskType = 8;
        this.secondArg = secondArg;
        this.firstArg = firstArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
    }

    /**
     * Type 6. Only firstArg is read, to list logs for that activity.
     */
    public ActionTask2(SampleListener fourthArg, Activity firstArg, Runnable thirdArg, String secondArg) {
        this.taskType = 6;
        this.firstArg = firstArg;
        this.thirdArg = thirdArg;
        this.secondArg = secondArg;
        this.fourthArg = fourthArg;
    }

    /**
     * Type 11 writes the redacted ECU text and, when secondArg is a non-null id, any matching
     * verify reports.
     */
    public ActionTask2(DisplayLog fourthArg, StringBuilder firstArg, String secondArg, Context thirdArg) {
        this.taskType = 11;
        this.fourthArg = fourthArg;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    /**
     * Type 13 applies the listed corrections; secondArg, when not null, is the table snapshot the
     * corrections were computed from.
     */
    public ActionTask2(TuneController fourthArg, Receiver thirdArg, List firstArg, double[][] secondArg) {
        this.taskType = 13;
        this.fourthArg = fourthArg;
        this.thirdArg = thirdArg;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void run() {
        List list;
        CloudFilesActivity activity;
        String message;
        int type = this.taskType;
        // Stays null when LogFile.loadLog throws in case 7, so the UI receives null.
        LogFile logFile = null;
        switch (type) {
            default: {
                // Once the dialog closes the task does not repost, and the blink loop ends.
                if (!((Dialog) this.firstArg).isShowing()) break;
                boolean[] blinkState = (boolean[]) this.thirdArg;
                // The alpha comes from the state before the toggle. Starting with false, the first
                // tick sets alpha to 1.0 and stores true; the next tick sets 0.12 and stores
                // false.
                boolean wasOn = blinkState[0];
                blinkState[0] = !wasOn;
                ((FrameLayout) this.secondArg).setAlpha(wasOn ? 0.12f : 1.0f);
                ((WarningsActivity) this.fourthArg).handler.postDelayed(this, 550L);
                break;
            }
            case 13: {
                TuneController tuneController = (TuneController) this.fourthArg;
                // While the controller is busy or stopped, only a localized message is reported
                // and no cell is touched.
                if (tuneController.busy) {
                    ((Receiver) this.thirdArg).onResult(TuneUtil.getStringOrFallback(tuneController.context, 3067));
                } else if (tuneController.stopped) {
                    ((Receiver) this.thirdArg).onResult(TuneUtil.getStringOrFallback(tuneController.context, 3060));
                } else {
                    // Collects {col, row} pairs for the cells that really get a new value; only
                    // these are written out.
                    ArrayList<int[]> changed = new ArrayList<int[]>();
                    int conflicts = 0;
                    // Holding the learner's monitor stops other code that synchronizes on it from
                    // changing the tables during the loop.
                    synchronized (tuneController.learner) {
                        // Each entry is {col, row, correction}; the indices are stored as doubles
                        // and truncated by the int cast.
                        for (double[] cell : (List<double[]>) this.firstArg) {
                            int col = (int) cell[0];
                            int row = (int) cell[1];
                            // Locked cells are skipped quietly and are not counted as conflicts.
                            if (tuneController.learner.isCellLocked(col, row)) continue;
                            // A null snapshot turns the conflict check off, so every unlocked cell
                            // is applied.
                            double[][] expected = (double[][]) this.secondArg;
                            // The cell was changed since the correction was computed; count it and leave it.
                            if (expected != null && Math.abs(tuneController.learner.currentVe[row][col] - expected[row][col]) > 1.0E-9) {
                                ++conflicts;
                                continue;
                            }
                            VeTableLearner veTableLearner = tuneController.learner;
                            double d = cell[2];
                            // The new value starts from baseVe, not currentVe. The correction is
                            // clamped for that cell and then passed through the correction curve.
                            double newValue = veTableLearner.correctionCurve.apply(veTableLearner.clampCorrection(col, row, veTableLearner.baseVe[row][col], d));
                            // A change smaller than 1e-9 is dropped: nothing is written and the
                            // cell keeps its sample statistics.
                            if (Math.abs(newValue - tuneController.learner.currentVe[row][col]) < 1.0E-9) continue;
                            VeTableLearner veTableLearner2 = tuneController.learner;
                            veTableLearner2.currentVe[row][col] = newValue;
                            SampleStats sampleStats = veTableLearner2.cells[row][col];
                            // The cell's accumulated samples are cleared so learning restarts from
                            // the new value; lastValue set to NaN marks that there is no previous
                            // sample.
                            sampleStats.weight = 0.0;
                            sampleStats.weightSum = 0.0;
                            sampleStats.sumSquaredDiff = 0.0;
                            sampleStats.count = 0;
                            sampleStats.mean = 0.0;
                            sampleStats.carry = 0.0;
                            sampleStats.lastValue = Double.NaN;
                            changed.add(new int[]{col, row});
                        }
                    }
                    // The conflict count and a zero progress are stored before any write begins,
                    // so they hold even when nothing changed.
                    tuneController.conflicts = conflicts;
                    tuneController.progress = 0;
                    // With no changed cells, the receiver gets null at once and no write is
                    // started.
                    if (changed.isEmpty()) {
                        ((Receiver) this.thirdArg).onResult(null);
                    } else {
                        int count = changed.size();
                        // The number of changed cells and this task are passed with the cells to
                        // the write.
                        tuneController.writeCells(changed, new ServiceResponse(count, this));
                    }
                }
                break;
            }
            case 12: {
                DashActivityCallbacks dashActivityCallbacks;
                String summary;
                CaptureRecorder captureRecorder = (CaptureRecorder) this.fourthArg;
                // Without callbacks there is no dashboard to notify, so the summary is never
                // built.
                if ((dashActivityCallbacks = captureRecorder.callbacks) == null) break;
                GaugeData gaugeData = (GaugeData) this.firstArg;
                // A null app context selects the fixed English text below; otherwise the localized
                // resource texts are used.
                Context context = InstallIds.appContext;
                StringBuilder stringBuilder = new StringBuilder();
                // Without an app context, English text is built with Locale.US so decimals use a
                // dot. For example, crank = 3.456 gives "Crank 3.5s".
                if (context == null) {
                    stringBuilder.append(gaugeData.caught ? String.format(Locale.US, "Crank %.1fs", gaugeData.crank) : "No catch");
                    // Timing, AFR and flare details are added only when caught is set.
                    if (gaugeData.caught) {
                        if (!Double.isNaN(gaugeData.tLightoff)) {
                            stringBuilder.append(String.format(Locale.US, " • light-off %.1fs", gaugeData.tLightoff));
                        }
                        // afrMax is printed only alongside afrMin, never alone.
                        if (!Double.isNaN(gaugeData.afrMin)) {
                            stringBuilder.append(String.format(Locale.US, " • AFR %.1f–%.1f", gaugeData.afrMin, gaugeData.afrMax));
                        } else {
                            stringBuilder.append(" • AFR warming");
                        }
                        if (!Double.isNaN(gaugeData.flare)) {
                            stringBuilder.append(String.format(Locale.US, " • flare %.0f", gaugeData.flare));
                        }
                        if (gaugeData.died) {
                            stringBuilder.append(" • DIED");
                        }
                    }
                    summary = stringBuilder.toString();
                } else {
                    // The localized branch mirrors the English one piece by piece, with the same
                    // NaN checks and the same order.
                    stringBuilder.append(gaugeData.caught ? TuneUtil.formatText(context, 3374, gaugeData.crank) : TuneUtil.getStringOrFallback(context, 3375));
                    if (gaugeData.caught) {
                        if (!Double.isNaN(gaugeData.tLightoff)) {
                            stringBuilder.append(TuneUtil.formatText(context, 3376, gaugeData.tLightoff));
                        }
                        if (!Double.isNaN(gaugeData.afrMin)) {
                            stringBuilder.append(TuneUtil.formatText(context, 3377, gaugeData.afrMin, gaugeData.afrMax));
                        } else {
                            stringBuilder.append(TuneUtil.getStringOrFallback(context, 3378));
                        }
                        if (!Double.isNaN(gaugeData.flare)) {
                            stringBuilder.append(TuneUtil.formatText(context, 3379, gaugeData.flare));
                        }
                        if (gaugeData.died) {
                            stringBuilder.append(TuneUtil.getStringOrFallback(context, 3380));
                        }
                    }
                    summary = stringBuilder.toString();
                }
                File file = (File) this.thirdArg;
                Map<Integer, Double> map = (Map<Integer, Double>) this.secondArg;
                DashActivity dashActivity = dashActivityCallbacks.activity;
                // The summary is wrapped in a further localized text and shown as a long toast.
                Toast.makeText(dashActivity, TuneUtil.formatText(dashActivity, 631, summary), Toast.LENGTH_LONG).show();
                AutoTuneController autoTuneController = dashActivity.autoTune;
                DashActivity dashActivity2 = autoTuneController.activity;
                // Looks up runs already cached for the starts folder.
                ArrayList<RunRecord> cachedRuns = CacheState.cachedRunsFor(FileScanHelper.getStartsFolder(dashActivity2));
                // On a cache hit the cached runs replace candidateBins and lastSignature is
                // cleared.
                if (cachedRuns != null) {
                    autoTuneController.candidateBins = cachedRuns;
                    autoTuneController.lastSignature = null;
                } else if (DashPrefs.dashPrefs(dashActivity2).getBoolean("optimize", false) || DashPrefs.dashPrefs(dashActivity2).getBoolean("autotune", false)) {
                    autoTuneController.loadHistoryThen(new TaskRunnable(6, autoTuneController, file, map, false));
                    break;
                }
                // Reached on a cache hit, or when both preferences are off.
                autoTuneController.onCaptureFinished(file, map);
                break;
            }
            case 11: {
                DisplayLog logView = (DisplayLog) this.fourthArg;
                // The ECU text is redacted before it is written as ecu.txt.
                DisplayLog.writeFile(logView, "ecu.txt", DisplayLog.redact(((StringBuilder) this.firstArg).toString()));
                String tuneId = (String) this.secondArg;
                // A null id writes only ecu.txt.
                if (tuneId != null) {
                    Context context = (Context) this.thirdArg;
                    File verifyFolder = new File(context.getFilesDir(), "verify");
                    // listFiles returns null when the verify folder does not exist, and the loop
                    // is then skipped.
                    File[] files = verifyFolder.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            // The name must start with the id plus an underscore and end in .txt.
                            // For id A1, A1_run.txt matches but A10_run.txt does not, because of
                            // the underscore.
                            if (!file.getName().startsWith(tuneId + "_") || !file.getName().endsWith(".txt")) continue;
                            try {
                                String contents = new String(FileUtil2.readFileBytes(file), "UTF-8");
                                String redacted = DisplayLog.redact(contents);
                                DisplayLog.writeFile(logView, "report_" + file.getName(), redacted);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
                break;
            }
            case 10: {
                SetupActivity fourthArg = (SetupActivity) this.fourthArg;
                String tuneId = (String) this.secondArg;
                String fileName = (String) this.firstArg;
                // The data is kept under the key "inc:" followed by the file name, and the plain
                // file name is passed as well.
                ByteText.keepPick(fourthArg, tuneId, "inc:" + fileName, fileName, (byte[]) this.thirdArg);
                break;
            }
            case 9: {
                CacheState.requestQuickTune((Activity) this.firstArg, (String) this.secondArg, (ResultHandler) this.thirdArg, (Runnable) this.fourthArg);
                break;
            }
            case 8: {
                Context context = (Context) this.fourthArg;
                ApiResult result = null;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("iid", (String) this.secondArg);
                    jsonObject.put("did", (String) this.firstArg);
                    jsonObject.put("label", (String) this.thirdArg);
                    // POSTs a JSON body with the iid, did and label fields; this network call is
                    // why the case runs off the main thread.
                    result = SubscriptionManager.request(context, "POST", "/v1/pro/trial", jsonObject, false);
                } catch (Throwable ignored) {
                    // Any failure becomes an ApiResult with code 0 and no body, so the main thread
                    // always receives a result.
                    result = new ApiResult(context, 0, null);
                }
                // The result goes to the main looper as BackgroundTask7 type 26.
                new Handler(Looper.getMainLooper()).post(new BackgroundTask7(26, this, result));
                break;
            }
            case 7: {
                LogViewerActivity logViewerActivity = (LogViewerActivity) this.fourthArg;
                try {
                    logFile = LogFile.loadLog(logViewerActivity, (LogEntry) this.firstArg, (AtomicBoolean) this.thirdArg);
                } catch (Throwable ignored) {
                }
                // Posts even when loading failed; the UI then gets a null logFile.
                logViewerActivity.runOnUiThread(new BackgroundTask7(12, this, logFile));
                break;
            }
            case 6: {
                Activity activity2 = (Activity) this.firstArg;
                try {
                    list = LogFile.listLogs(activity2);
                } catch (Throwable throwable) {
                    // A listing failure is shown as an empty list rather than as an error.
                    list = new ArrayList<>();
                }
                activity2.runOnUiThread(new BackgroundTask7(11, this, list));
                break;
            }
            case 5: {
                SampleBuffer sampleBuffer = LapStorage.loadBestLap((Context) this.firstArg, ((Track) this.thirdArg).id);
                // Without a stored best lap for this track, nothing is posted.
                if (sampleBuffer == null) break;
                ((LapTimer2) this.fourthArg).mainHandler.post(new BackgroundTask7(3, this, sampleBuffer));
                break;
            }
            case 4: {
                try {
                    // Waits up to 10 seconds for a task on the shared executor to finish first. A
                    // timeout or failure is ignored and the session is loaded anyway.
                    LapTimer2.executor.submit(new BackgroundTask6(4)).get(10L, TimeUnit.SECONDS);
                } catch (Exception ignored) {}
                LapCompareActivity lapCompareActivity = (LapCompareActivity) this.fourthArg;
                RouteInfo route = LapStorage.loadSession(lapCompareActivity, (String) this.secondArg, true);
                lapCompareActivity.runOnUiThread(new BackgroundTask7(2, this, route));
                break;
            }
            case 3: {
                HudReceiver hudReceiver = (HudReceiver) this.fourthArg;
                Context context = (Context) this.firstArg;
                Handler handler = (Handler) this.thirdArg;
                TelemetryListener telemetryListener = (TelemetryListener) this.secondArg;
                // When waitForLocalNetwork returns false, no lock is taken and no socket is
                // opened.
                if (!SpeedReading.waitForLocalNetwork(context, handler, telemetryListener, "receiver", true, new MultiCallback(16, hudReceiver))) break;
                try {
                    WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
                    if (wifiManager != null) {
                        hudReceiver.multicastLock = wifiManager.createMulticastLock("ms3hud");
                        // With reference counting off, the single release after the loop frees the
                        // lock however often it was acquired.
                        hudReceiver.multicastLock.setReferenceCounted(false);
                        hudReceiver.multicastLock.acquire();
                    }
                } catch (Throwable ignored) {}
                hudReceiver.wifiLock = SpeedReading.acquireWifiLock(context, "dashforge-hud-recv");
                // Bind and listen until stopped; after a failure wait a second and bind again.
                while (hudReceiver.started) {
                    try {
                        // The socket is created unbound so that address reuse and broadcast are
                        // set before bind.
                        hudReceiver.socket = new DatagramSocket(null);
                        hudReceiver.socket.setReuseAddress(true);
                        hudReceiver.socket.setBroadcast(true);
                        try {
                            // A failed request for a 1 MiB receive buffer is ignored, and the
                            // default size stays.
                            hudReceiver.socket.setReceiveBufferSize(1048576);
                        } catch (Throwable ignored) {}
                        hudReceiver.socket.bind(new InetSocketAddress(45654));
                        // Marks that this bind was added to activeCount; the finally block
                        // subtracts it only when this flag is set, which keeps the count balanced.
                        hudReceiver.wifiLockHeld = true;
                        HudReceiver.activeCount.incrementAndGet();
                        DiagnosticLog.log("HUD", "receiver listening on Wi-Fi :45654");
                        SpeedReading.postMessage(handler, telemetryListener, TuneUtil.formatText(context, 2477, 45654), false);
                        // Reset on each bind, so the unpaired warning below can appear again after
                        // every rebind while no pair code is stored.
                        hudReceiver.unpaired = false;
                        if (HudPairing.getPairCode(context).isEmpty() && !hudReceiver.unpaired) {
                            hudReceiver.unpaired = true;
                            hudReceiver.pairingLost = true;
                            DiagnosticLog.log("HUD", "receiver: this HUD isn't paired; the head unit's packets are ignored until it is");
                            SpeedReading.postMessage(handler, telemetryListener, TuneUtil.getStringOrFallback(hudReceiver.context, 2482), true);
                        }
                        // One 64 KiB buffer is reused for every packet; a new DatagramPacket
                        // resets the length each time.
                        byte[] buffer = new byte[65536];
                        // The one-second timeout wakes the loop even with no traffic, so started
                        // is rechecked and pruneAndSend still runs.
                        hudReceiver.socket.setSoTimeout(1000);
                        while (hudReceiver.started) {
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            int length = -1;
                            boolean timedOut = false;
                            try {
                                hudReceiver.socket.receive(packet);
                            } catch (SocketTimeoutException timeout) {
                                timedOut = true;
                            }
                            if (!timedOut) {
                                // checkPairing returns the number of bytes to process; a negative
                                // value drops the packet.
                                length = hudReceiver.checkPairing(handler, telemetryListener, packet);
                            }
                            if (length >= 0) {
                                // Trims the packet to the length checkPairing returned before it
                                // is handled.
                                packet.setLength(length);
                                try {
                                    hudReceiver.handlePacket(handler, telemetryListener, packet);
                                } catch (Throwable failure) {
                                    // The counter goes up on each handler failure, and only the
                                    // first three failures are logged.
                                    if (++hudReceiver.unusedTimeMs <= 3L) {
                                        DiagnosticLog.log("HUD", "dropped a malformed packet: " + failure);
                                    }
                                }
                            }
                            // Runs on every pass, timeouts included.
                            hudReceiver.pruneAndSend();
                        }
                    } catch (Throwable error) {
                        // Errors raised while stopping are not reported.
                        if (hudReceiver.started) {
                            String description = HudReceiver.describeBindError(context, error);
                            // The log gets an entry only when the description changes, but the
                            // user message is posted every time.
                            if (!description.equals(hudReceiver.unusedName)) {
                                hudReceiver.unusedName = description;
                                DiagnosticLog.log("HUD", "receiver error: " + error + " (got=" + hudReceiver.frameCount + ")");
                            }
                            SpeedReading.postMessage(handler, telemetryListener, TuneUtil.formatText(context, 2478, description), true);
                        }
                    } finally {
                        try {
                            if (hudReceiver.socket != null) {
                                hudReceiver.socket.close();
                            }
                        } catch (Throwable ignored) {
                        }
                        // Reverses the activeCount increment exactly once per successful bind.
                        if (hudReceiver.wifiLockHeld) {
                            hudReceiver.wifiLockHeld = false;
                            HudReceiver.activeCount.decrementAndGet();
                        }
                    }
                    // Waits one second before binding again, so a bind that keeps failing does not
                    // spin.
                    if (hudReceiver.started) {
                        try {
                            Thread.sleep(1000L);
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // Locks are released only after started has been cleared and the loop has ended.
                try {
                    WifiManager.MulticastLock multicastLock = hudReceiver.multicastLock;
                    if (multicastLock != null) {
                        multicastLock.release();
                    }
                } catch (Throwable ignored) {}
                SpeedReading.releaseWifiLock(hudReceiver.wifiLock);
                hudReceiver.wifiLock = null;
                break;
            }
            case 2: {
                // A set flag means this read was cancelled, so its result is ignored.
                if (((FlagHolder) ((BackgroundTask2) this.fourthArg).detail).flag) break;
                String error = (String) this.secondArg;
                BaselineTable callback = (BaselineTable) ((BackgroundTask2) this.fourthArg).owner;
                if (error == null) {
                    String path = (String) this.firstArg;
                    byte[] bytes = (byte[]) this.thirdArg;
                    SetupActivity setupActivity = (SetupActivity) callback.thirdList;
                    // The loader is cleared only when it is still the one that started this read;
                    // a newer loader is left alone.
                    if (setupActivity.iniLoader == (FlagHolder) callback.target) {
                        setupActivity.iniLoader = null;
                    }
                    setupActivity.busy = false;
                    // The session is recorded as open before the destroyed check, so it is
                    // recorded even if the activity is gone.
                    SetupActivity.openSessions.add((String) callback.firstList);
                    // For a destroyed activity the log entry and the tune loading are skipped.
                    if (setupActivity.destroyed) break;
                    setupActivity.logEvent(new StringBuilder("INI read from the ECU: ").append(path).append(" (").append(bytes.length).append(" bytes)").toString());
                    setupActivity.loadTuneFiles(new ByteEntrySource(path, bytes, 0));
                    break;
                }
                // A non-null error skips the success path and is passed to the callback's error
                // handler.
                callback.error(error);
                break;
            }
            case 1: {
                CloudFilesActivity cloudFilesActivity;
                String fetchedUrl = (String)this.secondArg;
                cloudFilesActivity = ((CloudSyncTask)this.fourthArg).activity;
                cloudFilesActivity.loading = false;
                // loading is cleared first, so a finishing activity is still marked as not
                // loading.
                if (cloudFilesActivity.isFinishing()) break;
                // Null text means failure. A 200 response without text gets a generic message; any
                // other code gets the response's own localized message.
                if (fetchedUrl == null) {
                    ServiceResponse response = (ServiceResponse)this.thirdArg;
                    if (response.code == 200) {
                        message = TuneUtil.getStringOrFallback(cloudFilesActivity, 2381);
                    } else {
                        message = response.getLocalizedMessage(cloudFilesActivity);
                    }
                    cloudFilesActivity.showError(message);
                    break;
                }
                LinearLayout view = new LinearLayout(cloudFilesActivity);
                view.setOrientation(1);
                view.setPadding(cloudFilesActivity.dp(24.0f), cloudFilesActivity.dp(8.0f), cloudFilesActivity.dp(24.0f), 0);
                TextView hint = new TextView(cloudFilesActivity);
                hint.setText(TuneUtil.formatText(cloudFilesActivity, 2382, ((String)this.firstArg).replaceFirst("^https?://", "")));
                hint.setTextColor(-3222310);
                hint.setTextSize(15.0f);
                view.addView(hint);
                TextView codeView = new TextView(cloudFilesActivity);
                codeView.setText(fetchedUrl);
                codeView.setTextSize(34.0f);
                codeView.setTextColor(-1512723);
                // The fetched text is shown bold and monospaced, and it can be selected so the
                // user can copy it.
                codeView.setTypeface(Typeface.MONOSPACE, 1);
                codeView.setLetterSpacing(0.08f);
                codeView.setTextIsSelectable(true);
                codeView.setPadding(0, cloudFilesActivity.dp(12.0f), 0, cloudFilesActivity.dp(12.0f));
                view.addView(codeView);
                TextView note = new TextView(cloudFilesActivity);
                note.setText(TuneUtil.getStringOrFallback(cloudFilesActivity, 2383));
                note.setTextColor(-6643546);
                note.setTextSize(13.0f);
                view.addView(note);
                // The positive button has a null listener, so it only closes the dialog.
                new AlertDialog.Builder(cloudFilesActivity).setTitle(TuneUtil.getStringOrFallback(cloudFilesActivity, 2384)).setView(view).setPositiveButton(TuneUtil.getStringOrFallback(cloudFilesActivity, 2385), null).show();
                break;
            }
            case 0: {
                list = (List)this.firstArg;
                activity = ((CloudSyncTask)this.fourthArg).activity;
                if (activity.isFinishing()) break;
                // A null list with code 200 gets a generic error text; other codes use the
                // response's message.
                if (list == null) {
                    ServiceResponse serviceResponse = (ServiceResponse)this.thirdArg;
                    String errorText = serviceResponse.code == 200 ? TuneUtil.getStringOrFallback(activity, 2367) : serviceResponse.getLocalizedMessage((Context)activity);
                    activity.loadError = errorText;
                }
                // remoteFiles, footerNote and the refresh are applied even when the list is null.
                activity.remoteFiles = list;
                activity.footerNote = (String)this.secondArg;
                activity.refreshViews();
            }
        }
    }
}
