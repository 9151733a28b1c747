/*
 * Runs one of many small jobs from across the app's screens, chosen by the kind fixed at
 * construction, and casts payload to whatever type that kind expects. It covers billing retries
 * and delivery, sensor and GPS readouts, a render benchmark, settings and setup screen actions,
 * support bundles, cloud data deletion, trip counters and tune file pickers. Kinds 2, 6 and 25
 * keep themselves running by posting this same object again after 250, 100 or 1000 ms. Kinds 16
 * and 23 do their work on the calling thread and then hand the outcome to runOnUiThread. Kind 24
 * starts a new thread that runs kind 23, passing itself as the payload.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.ProbeActivity;
import cc.mibevo.dashforge.RenderBenchActivity;
import cc.mibevo.dashforge.SettingsProbeActivity;
import cc.mibevo.dashforge.SettingsViewerActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.TableProbeActivity;
import cc.mibevo.dashforge.TpsCalActivity;
import cc.mibevo.dashforge.TrackActivity;
import cc.mibevo.dashforge.TripActivity;
import cc.mibevo.dashforge.TuneLibraryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Each instance does one fixed job, so a runnable that reposts itself repeats that same job on the
 * same payload; a payload of the wrong type for its kind fails with a ClassCastException when run.
 */
public final class TaskRunner2 implements Runnable {
    public final int kind;
    public final Object payload;

    public TaskRunner2(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        int kind = this.kind;
        Object payload = this.payload;
        switch (kind) {
            case 0: {
                // The retry goes to the main thread with the attempt number one higher than the
                // last; for example a result with index 2 queues attempt 3, with 4, the same
                // context and the same listener.
                ExportResult retry = (ExportResult) payload;
                Context context = (Context) retry.first;
                Object listener = retry.second;
                int attempt = retry.index + 1;
                ExportResult next = new ExportResult(attempt, 4, context, listener);
                BillingHelper.runOnMain(new BackgroundTask7(19, next, context, false));
                return;
            }
            case 1:
                // Each billing response in the list is delivered in list order.
                for (Object billingResult : (ArrayList) payload) {
                    PlayBilling.deliver((Response) billingResult);
                }
                return;
            case 2: {
                ProbeActivity activity = (ProbeActivity) payload;
                if (activity.accelerometer == null) {
                    activity.sensorSummary.setText(TuneUtil.getStringOrFallback(activity, 1274));
                    activity.sensorSummary.setTextColor(0xFFE8C65A);
                } else {
                    // The elapsed time is floored at 0.001 s so the event rate never divides by
                    // zero, even on the first refresh after startTime.
                    double seconds = Math.max(0.001, (SystemClock.elapsedRealtime() - activity.startTime) / 1000.0);
                    double rate = activity.lastEventTime / seconds;
                    // The three spreads stay 0 until lastReading holds a number, and jitter is the
                    // largest of them.
                    double spreadX = Float.isNaN(activity.lastReading) ? 0.0 : activity.peakX - activity.lastReading;
                    double spreadY = Float.isNaN(activity.lastReading) ? 0.0 : activity.peakZ - activity.peakY;
                    double spreadZ = Float.isNaN(activity.lastReading) ? 0.0 : activity.sampleInterval - activity.minSample;
                    double jitter = Math.max(spreadX, Math.max(spreadY, spreadZ));
                    // mag is the Euclidean length of the last x, y and z readings, which the
                    // branch below compares with 9.81, the standard gravity in m/s².
                    double mag = Math.sqrt((double) activity.lastZ * activity.lastZ + ((double) activity.lastY * activity.lastY + (double) activity.lastX * activity.lastX));
                    String status;
                    int color;
                    // The checks run in order: no events yet, then near-flat readings after more
                    // than 3 s, then a gravity-like magnitude or jitter above 0.05, then anything
                    // else. For example mag 9.7 with jitter 0.03 at 2 s skips the first two and
                    // takes the third, since abs(9.7 - 9.81) is 0.11, below 2.5.
                    if (activity.lastEventTime == 0) {
                        status = TuneUtil.getStringOrFallback(activity, 1275);
                        color = 0xFFE8C65A;
                    } else if (jitter < 0.02 && seconds > 3) {
                        status = TuneUtil.getStringOrFallback(activity, 1276);
                        color = 0xFFFF7A72;
                    } else if (Math.abs(mag - 9.81) < 2.5 || jitter > 0.05) {
                        status = TuneUtil.getStringOrFallback(activity, 1277);
                        color = 0xFF54D081;
                    } else {
                        status = TuneUtil.getStringOrFallback(activity, 1278);
                        color = 0xFFE8C65A;
                    }
                    activity.sensorSummary.setText(TuneUtil.formatText(activity, 1279, status, activity.lastX, activity.lastY, activity.lastZ, mag, rate, FileUtil2.describeRate(activity.accelerometer), spreadX, spreadY, spreadZ, (double) activity.magnitude));
                    activity.sensorSummary.setTextColor(color);
                }
                // The gyroscope text is built once and passed into whichever GPS message is shown
                // below.
                String gyro = activity.gyroscope == null ? TuneUtil.getStringOrFallback(activity, 1280) : TuneUtil.formatText(activity, 1281, FileUtil2.describeRate(activity.gyroscope));
                if (!activity.gpsStarted) {
                    activity.gpsSummary.setText(TuneUtil.formatText(activity, 1282, gyro));
                    activity.gpsSummary.setTextColor(0xFFE8C65A);
                } else if (activity.lastFixTime == 0) {
                    activity.gpsSummary.setText(TuneUtil.formatText(activity, 1283, gyro));
                    activity.gpsSummary.setTextColor(0xFFE8C65A);
                } else {
                    // The rate counts fixes after the first over the time since the first fix; for
                    // example lastFixTime 9 with 2000 ms between firstFixTime and fixStartTime
                    // gives (9 - 1) / 2 = 4 per second and an interval of 250 ms.
                    double seconds = Math.max(0.001, (activity.fixStartTime - activity.firstFixTime) / 1000.0);
                    double rate = activity.lastFixTime > 1 ? (activity.lastFixTime - 1) / seconds : 0;
                    // The value in lastLatitude is shown as a speed: multiplying by 2.23694 and by
                    // 3.6 turns m/s into mph and km/h.
                    String speed = Double.isNaN(activity.lastLatitude) ? TuneUtil.getStringOrFallback(activity, 1284) : String.format(Locale.US, "%.1f mph / %.1f km/h", activity.lastLatitude * 2.23694, activity.lastLatitude * 3.6);
                    activity.gpsSummary.setText(TuneUtil.formatText(activity, 1285, activity.lastFixTime, rate, speed, TuneUtil.getStringOrFallback(activity, activity.gpsActive ? 1286 : 1287), Double.isNaN(activity.lastLongitude) ? TuneUtil.getStringOrFallback(activity, 1284) : String.format(Locale.US, "%.1f", activity.lastLongitude), gyro));
                    double interval = rate > 0 ? 1000.0 / rate : 0;
                    // The color has three steps: a rate of 4 or more, a rate of 2 or more, and
                    // anything lower, including 0.
                    activity.gpsSummary.setTextColor(rate >= 4 ? 0xFF54D081 : rate >= 2 ? 0xFFE8C65A : 0xFFFF9E9E);
                    // The interval note is added only for a nonzero rate below 2, for example 1.5
                    // per second gives 1000 / 1.5 = 666.7 ms.
                    if (rate > 0 && rate < 2) {
                        activity.gpsSummary.append(TuneUtil.formatText(activity, 1288, interval));
                    }
                }
                // Posting this runnable again keeps both summaries refreshing every 250 ms for as
                // long as it stays posted on the activity's handler.
                activity.handler.postDelayed(this, 250);
                return;
            }
            case 3: {
                TuneController2 controller = (TuneController2) payload;
                // The badge is updated before the dash view is invalidated, so the redraw can pick
                // up the new badge.
                controller.updateBadge();
                DashActivity owner = (DashActivity) controller.host;
                View dashView = owner.dashView;
                if (dashView != null) {
                    dashView.invalidate();
                }
                DiagnosticLog.log("TUNE", "quick tune");
                return;
            }
            case 4:
                ((ForgeBaseActivity) payload).finish();
                return;
            case 5: {
                RenderBenchActivity activity = (RenderBenchActivity) payload;
                ArrayList layoutNames = activity.layoutNames;
                if (!activity.finished) {
                    // index is advanced before it is compared, so each run moves to the next
                    // layout name; once it passes the end the benchmark logs "done" and finishes
                    // the activity.
                    if (++activity.index < layoutNames.size()) {
                        String name = (String) layoutNames.get(activity.index);
                        if (activity.renderer != null) {
                            throw null;
                        }
                        RenderTimingView renderer = activity.renderer = new RenderTimingView(this, activity);
                        try {
                            renderer.setLayout((MediaLayout) DashStore.loadDashboard(activity, name).target, name);
                        } catch (Throwable e) {
                            RenderBenchActivity.log(DashStore.toTitle(name) + " couldn't load: " + e);
                            activity.renderer = null;
                            activity.handler.post(this);
                            return;
                        }
                        activity.renderer.setPalette(ThemeColors.load(activity), false);
                        // The snapshot holds eight fixed sample readings: reading n gets the value
                        // (n + 1) * 0.1, giving 0.1 for Speed up to 0.8 for MPG, and only reading
                        // 1 (Coolant) gets state 1.
                        TuneConfig snapshot = new TuneConfig();
                        String[][] rows = {{"Speed", "88", "mph"}, {"Coolant", "185", "\u00b0F"},
                                {"MAP", "42", "psi"}, {"AFR", "14.7", "AFR"}, {"Battery", "13.9", "V"},
                                {"IAT", "88", "\u00b0F"}, {"TPS", "12", "%"}, {"MPG", "31", "mpg"}};
                        GaugeReading2[] readings = new GaugeReading2[8];
                        for (int n = 0; n < 8; n++) {
                            GaugeReading2 reading = new GaugeReading2();
                            readings[n] = reading;
                            String[] row = rows[n];
                            reading.label = row[0];
                            reading.displayValue = row[1];
                            reading.description = row[2];
                            reading.state = n == 1 ? 1 : 0;
                            reading.value = (n + 1) * 0.1F;
                        }
                        snapshot.tables = readings;
                        snapshot.separatorLabel = "3";
                        snapshot.emptyLabel = "88";
                        snapshot.label = "mph";
                        snapshot.maxRpm = 8000.0F;
                        snapshot.redlineRpm = 6800.0F;
                        // The axis values run from 5000 up to the 6800 redline, within the 8000
                        // maximum.
                        snapshot.axisValues = new float[]{5000.0F, 5750.0F, 6250.0F, 6800.0F};
                        activity.renderer.applyGaugeStyle(snapshot);
                        RenderTimingView view = activity.renderer;
                        if (!view.showAllTunes) {
                            view.showAllTunes = true;
                            view.invalidate();
                        }
                        new FrameLayout.LayoutParams(-1, -1);
                        throw null;
                    }
                    RenderBenchActivity.log("done");
                    activity.finish();
                }
                return;
            }
            case 6: {
                WaveAnimator animator = (WaveAnimator) payload;
                // The waveform is drawn and rescheduled only while the animator is started and
                // still has a view, so clearing either stops the 100 ms loop after its current
                // frame.
                if (animator.started && animator.view != null) {
                    // Elapsed time is measured from startMs on the uptime clock, in seconds as a
                    // float.
                    float elapsedSeconds = (SystemClock.uptimeMillis() - animator.startMs) / 1000.0F;
                    WaveAnimator.renderWaveform(animator.view, elapsedSeconds);
                    animator.view.postDelayed(this, 100L);
                }
                return;
            }
            case 7: {
                TuneTask job = ((TuneStep) payload).task;
                // Any non-null result from loadMatchingRecord counts as an error. Matching starts at
                // candidate 0 with an empty result list.
                if (TornRespace.loadMatchingRecord(job.activity, job.request) != null) {
                    job.callback.showError(TuneUtil.getStringOrFallback(job.activity, 3748));
                } else {
                    TornRespace.readChunksAt(job.request, job.items, 0, new ArrayList<>(), new CallbackHub(9, this));
                }
                return;
            }
            case 8:
                SettingsProbeActivity.runProbe((SettingsProbeActivity) payload);
                return;
            case 9: {
                DeferredSettingsEdit edit = (DeferredSettingsEdit) payload;
                // The deferred edit carries everything writeValue needs, so the write happens
                // later on whatever thread posts this task.
                SettingsViewerActivity.writeValue(edit.activity, edit.layout, edit.index, edit.data, edit.key, edit.label);
                return;
            }
            case 10: {
                PostAction action = (PostAction) payload;
                int generation = action.generation;
                SettingsViewerActivity owner = (SettingsViewerActivity) action.owner;
                // Only act if the viewer still shows the same page generation
                if (generation == owner.generation && owner.currentGroup == (EntryGroup) action.page) {
                    owner.renderGroupRows();
                    // The follow-up action runs only after the rows are re-rendered, and only when
                    // the page check above passes.
                    Runnable next = (Runnable) action.next;
                    if (next != null) {
                        next.run();
                    }
                }
                return;
            }
            case 11: {
                SetupActivity activity = ((SetupClickListener) payload).setupActivity;
                // Nothing scrolls unless a view tagged "details" is found; otherwise it scrolls to
                // that view's top.
                View details = activity.details.findViewWithTag("details");
                if (details != null) {
                    activity.scroller.smoothScrollTo(0, details.getTop());
                }
                return;
            }
            case 12:
                ((SetupImporter) payload).setupActivity.scroller.smoothScrollTo(0, 0);
                return;
            case 13: {
                SetupActivity owner = (SetupActivity) ((DialogClickListener) payload).owner;
                // The problem is cleared first so render no longer shows it.
                owner.problem = null;
                owner.render();
                return;
            }
            case 14: {
                DialogClickHandler4 handler = (DialogClickHandler4) payload;
                // The flag chooses between two paths: false calls resetIfEmpty on the setup
                // screen, true burns at once with a callback of kind 11 and the label "setup: burn
                // now".
                boolean burnNow = handler.flag;
                SetupActivity owner = (SetupActivity) handler.host;
                if (!burnNow) {
                    SetupActivity.resetIfEmpty(owner);
                } else {
                    Burner.burnNow(new CallbackHub(11, this), owner, "setup: burn now");
                }
                return;
            }
            case 15:
                // done.txt receives the current wall-clock time in milliseconds.
                DisplayLog.writeFile((DisplayLog) payload, "done.txt", String.valueOf(System.currentTimeMillis()));
                return;
            case 16: {
                SupportBundleTask request = (SupportBundleTask) payload;
                Activity activity = request.activity;
                // writeBundle fills this list with the bundle's files, and the list is handed to
                // the UI thread even when writing fails partway.
                ArrayList files = new ArrayList<>();
                String error = null;
                try {
                    SupportBundle.writeBundle(request.activity, request.bundleFile, request.signature, request.ecuName,
                            request.diagnostics, request.currentLog, request.sections, files);
                    // Old bundles are pruned only after a successful write, because an exception
                    // skips this call.
                    SupportBundle.pruneOldBundles(activity);
                } catch (Throwable e) {
                    error = String.valueOf(e);
                    Utils.logWithError("bundle failed: ", "SUPPORT", e);
                }
                // error is null on success and the exception's text on failure, so the UI task can
                // tell the two apart.
                activity.runOnUiThread(new BackgroundTask(this, error, files));
                return;
            }
            case 17:
                TableProbeActivity.runProbe((TableProbeActivity) payload);
                return;
            case 18:
                ((ActionCallback) payload).onDone();
                return;
            case 19: {
                TpsCalActivity activity = (TpsCalActivity) payload;
                // The TPS minimum table is scanned only while the ECU connection reports
                // connected; otherwise nothing happens.
                if (EcuConnection.isConnected()) {
                    activity.tpsMinSetting.scanTable(new TpsCalListener(activity));
                }
                return;
            }
            case 20:
                ((File) payload).delete();
                return;
            case 21: {
                ClickHandler handler = (ClickHandler) payload;
                TrackActivity.unlinkDevice((TrackActivity) handler.target, ((LinkedDevice) handler.payload).deviceId);
                return;
            }
            case 22:
                TrackActivity.unlinkDevice(((TrackClickListener) payload).activity, null);
                return;
            case 23: {
                // The payload here is the kind 24 runner, whose own payload is the Track screen's
                // click listener.
                TrackClickListener listener = (TrackClickListener) ((TaskRunner2) payload).payload;
                ServiceResponse response = SyncUtil.request(listener.activity, "DELETE", "/v1/account/data", null, null);
                // Only a 200 reply rebuilds the local sync ledger; any other code skips straight
                // to reporting the response.
                if (response.code == 200) {
                    TrackActivity activity = listener.activity;
                    SyncStateStore ledger = new SyncStateStore();
                    ArrayList items = SyncUtil.collectSyncItems(activity);
                    // Each sync item with a non-null label is recorded in the new ledger with 0
                    // and an empty string plus its path, label and time range; items whose label
                    // is null, or whose label or record call throws, are left out.
                    for (Object o : items) {
                        ExportTarget item = (ExportTarget) o;
                        String id;
                        try {
                            id = item.getLabel(activity);
                            if (id == null) {
                                continue;
                            }
                        } catch (Throwable e) {
                            continue;
                        }
                        try {
                            ledger.put2(item.getPath(), 0, "", id, item.startTime, item.endTime);
                        } catch (Throwable e) {
                            // items that cannot be recorded are skipped
                        }
                    }
                    // The ledger is marked dirty before save so that the rebuilt entries are
                    // written out.
                    ledger.dirty = true;
                    ledger.save(activity);
                }
                // The server response goes to the UI thread whatever its code, wrapped in a kind
                // 21 dispatch task.
                listener.activity.runOnUiThread(new DispatchTask2(21, this, response));
                return;
            }
            case 24:
                ((TrackClickListener) payload).activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("cloudSync", false).apply();
                new Thread(new TaskRunner2(23, this)).start();
                return;
            case 25: {
                TripActivity activity = (TripActivity) payload;
                activity.updateDisplay();
                // The trip display is redrawn and rescheduled every second on the activity's UI
                // handler.
                activity.uiHandler.postDelayed(this, 1000L);
                return;
            }
            case 26: {
                TripActivity activity = ((TripClickListener) payload).activity;
                TripFuelTracker counters = activity.tripStore;
                // Only the active trip slot is reset: its distance, fuel and time go to zero, are
                // saved with false, and the display is redrawn.
                int slot = counters.activeTrip;
                counters.tripDistance[slot] = 0.0;
                counters.tripFuel[slot] = 0.0;
                counters.tripTime[slot] = 0L;
                counters.saveTrips(false);
                activity.updateDisplay();
                return;
            }
            case 27: {
                TuneLibraryActivity activity = ((FileImportCallback) payload).activity;
                // The tune list is reloaded after an import so the new file appears.
                activity.refreshTuneList();
                return;
            }
            case 28: {
                TuneLibraryActivity activity = ((TuneLibraryClickListener) payload).activity;
                // Kind 28 opens a picker for .mst and .mst.txt files whose results go to an import
                // callback in mode 0; every other kind not listed above falls to the default
                // branch, which opens a .msq picker with mode 1.
                FileScanHelper.openFilePicker(activity, 4021, false, 4024, TuneUtil.getStringOrFallback(activity, 3397),
                        new String[]{".mst", ".mst.txt"}, null, new FileImportCallback(activity, 0), null);
                return;
            }
            default: {
                TuneLibraryActivity activity = ((TuneLibraryClickListener) payload).activity;
                FileScanHelper.openFilePicker(activity, 4022, false, 4023, TuneUtil.getStringOrFallback(activity, 3399),
                        new String[]{".msq"}, null, new FileImportCallback(activity, 1), null);
                return;
            }
        }
    }
}
