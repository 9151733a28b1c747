/*
 * Holds the one-shot and repeating tasks of the setup screen, with the kind chosen at construction
 * selecting the branch in run. Kind 0 starts reading the INI from the ECU's drive image when a
 * connected ECU passes the type check and lacks a tune. Kind 4 is the one-second tick: it steps
 * the dashboard render speed test, watches a running setup run for link loss and stage timeouts,
 * and otherwise tracks a connect attempt. Kind 5 animates spinner characters every 250 ms. Both
 * repeating kinds re-post themselves on the activity's uiHandler, and every branch reads and
 * writes fields of the shared SetupActivity.
 */
package unnamed;

import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.widget.TextView;

import cc.mibevo.dashforge.SetupActivity;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class SetupPoller implements Runnable {
    /**
     * Selects the branch in run: 0 to 5 each have their own case, and any other value clears the
     * problem and redraws.
     */
    public final int kind;
    public final SetupActivity activity;

    public SetupPoller(SetupActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Shared scratch value that must start at 0. Kind 4 uses it as a flag, first for a short
        // stage timeout and then for a started retry; kind 5 uses it as the loop index.
        int i = 0;
        switch (this.kind) {
            case 0: {
                SetupActivity setupActivity = this.activity;
                // Acts only while the screen is alive, no run exists, nothing is busy and ownIni
                // is false.
                if (!setupActivity.destroyed && setupActivity.runner == null && !setupActivity.busy && !setupActivity.ownIni) {
                    String currentSetupKey = setupActivity.currentSetupKey();
                    // Further gates: a non-empty setup key, the type-three check, a missing tune,
                    // no active TuneController2, and no open session for this key. The last clause
                    // caps the tries per key: while the key equals pendingNote, a read starts only
                    // if extraCount is below 2, so after two tries on the same key later ticks do
                    // nothing.
                    if (!currentSetupKey.isEmpty() && TuneUtil.isTypeThree() && setupActivity.isMissingTune() && !TuneController2.isActive() && !SetupActivity.openSessions.contains(currentSetupKey) && (!currentSetupKey.equals(setupActivity.pendingNote) || setupActivity.extraCount < 2)) {
                        // A different key restarts the count, so each key gets its own two tries.
                        if (!currentSetupKey.equals(setupActivity.pendingNote)) {
                            setupActivity.extraCount = 0;
                        }
                        EcuConnection ecuConnection = EcuConnection.current;
                        if (ecuConnection != null && ecuConnection.isConnected()) {
                            // Records the try and marks the screen busy before the read starts, so
                            // the next tick's gate fails while the read runs.
                            setupActivity.pendingNote = currentSetupKey;
                            setupActivity.extraCount++;
                            setupActivity.busy = true;
                            setupActivity.busyText = TuneUtil.formatText(setupActivity, 2882, 0);
                            setupActivity.render();
                            // A one-element array, so the count it holds can be changed through
                            // the reference held by multiCallback3.
                            int[] counter = {0};
                            FlagHolder flagHolder = new FlagHolder();
                            // The same FlagHolder is stored on the activity as iniLoader and
                            // handed to both the block request and the size reader.
                            setupActivity.iniLoader = flagHolder;
                            MultiCallback3 multiCallback3 = new MultiCallback3(0, setupActivity, counter);
                            BaselineTable tuneTaskCallback = new BaselineTable(setupActivity, flagHolder, currentSetupKey, ecuConnection, 7);
                            Pattern pattern = FatIniExtractor.SIGNATURE_PATTERN;
                            // Checks the connection and ECU type again just before reading; on
                            // failure the error goes to the BaselineTable callback and the read is
                            // not started.
                            if (!ecuConnection.isConnected() || !TuneUtil.isTypeThree()) {
                                tuneTaskCallback.error("not a connected rusEFI");
                                return;
                            } else {
                                DiagnosticLog.log("SETUP", "reading the INI from the ECU's own drive image");
                                // Requests the first block of the drive image;
                                // DriveImageSizeReader receives the reply together with the
                                // callbacks, connection and key, and the read continues from
                                // there.
                                FatIniExtractor.requestBlock(1380253696, 0, 4, 0, flagHolder, new DriveImageSizeReader(flagHolder, tuneTaskCallback, ecuConnection, currentSetupKey, multiCallback3), ecuConnection);
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 1: {
                // Imports files that were handed over to the setup screen.
                SetupActivity setupActivity = this.activity;
                String[] stepTitles = SetupActivity.STEP_TITLES;
                setupActivity.importHandedOverFiles();
                return;
            }
            case 2: {
                SetupActivity setupActivity = this.activity;
                if (!setupActivity.destroyed) {
                    // Marks the records as loaded. The screen is redrawn only when no run owns it,
                    // but tryAdvance is called either way.
                    setupActivity.recordsReady = true;
                    if (setupActivity.runner == null) {
                        setupActivity.render();
                    }
                    SetupActivity.tryAdvance(setupActivity);
                    return;
                }
                return;
            }
            case 3: {
                SetupActivity setupActivity = this.activity;
                // Starts verification only when no run exists and the screen is alive.
                if (setupActivity.runner == null && !setupActivity.destroyed) {
                    SetupActivity.startVerifyIfIdle(setupActivity);
                    return;
                }
                return;
            }
            case 4: {
                // Once a second: steps the render speed test, watches the setup run and the connect attempt.
                if (!this.activity.destroyed) {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    SetupActivity setupActivity = this.activity;
                    speedTest:
                    if (setupActivity.speedTestRows != null) {
                        // The speed test advances only while there is no run, nothing is busy and
                        // the activity is resumed; otherwise the else branch ends the test as
                        // interrupted.
                        if (setupActivity.runner == null && !setupActivity.busy && SetupActivity.isResumed) {
                            FrameRenderTask frameRenderTask = setupActivity.renderTest;
                            if (frameRenderTask != null) {
                                // Give each dashboard three seconds of rendering before moving on.
                                if (elapsedRealtime - frameRenderTask.startTime < 3000) {
                                    break speedTest;
                                }
                                // Timing is measured from the task's start time. For example, a
                                // task started at 10000 ms is stopped on the first tick at or
                                // after 13000 ms, and the index moves on.
                                setupActivity.stopRenderTest(true);
                                setupActivity.speedTestIndex++;
                            }
                            // Past the last row the test ends as finished; otherwise the row at
                            // the index is loaded into a new Dashboard.
                            if (setupActivity.speedTestIndex >= setupActivity.speedTestRows.size()) {
                                setupActivity.finishSpeedTest("finished");
                            } else {
                                DashEntry dashEntry = (DashEntry) setupActivity.speedTestRows.get(setupActivity.speedTestIndex);
                                Dashboard dashboard = new Dashboard(setupActivity);
                                try {
                                    dashboard.setLayout((MediaLayout) DashStore.loadDashboard(setupActivity, dashEntry.name).target, dashEntry.name);
                                } catch (Throwable e) {
                                    setupActivity.sessionLog.recordResult(dashEntry.label, "not run: couldn't load (" + e.getMessage() + ")");
                                    setupActivity.speedTestIndex++;
                                    break speedTest;
                                }
                                dashboard.setPalette(ThemeColors.load(setupActivity), false);
                                // Fixed sample gauge settings, so every dashboard is timed with
                                // the same content: an 8000 rpm scale, a 6800 redline and axis
                                // values from 5000 to 6800.
                                TuneConfig tuneConfig = new TuneConfig();
                                tuneConfig.separatorLabel = "3";
                                tuneConfig.emptyLabel = "88";
                                tuneConfig.label = "mph";
                                tuneConfig.maxRpm = 8000.0f;
                                tuneConfig.redlineRpm = 6800.0f;
                                tuneConfig.axisValues = new float[]{5000.0f, 5750.0f, 6250.0f, 6800.0f};
                                dashboard.applyGaugeStyle(tuneConfig);
                                DisplayMetrics displayMetrics = setupActivity.getResources().getDisplayMetrics();
                                // Longer edge first, then shorter, so 1080x2400 portrait and
                                // 2400x1080 landscape both render at 2400 by 1080.
                                int max = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
                                int min = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                                FrameRenderTask renderTask;
                                try {
                                    renderTask = new FrameRenderTask(setupActivity, dashboard, dashEntry.label, max, min, elapsedRealtime);
                                    setupActivity.renderTest = renderTask;
                                } catch (Throwable e) {
                                    setupActivity.sessionLog.recordResult(dashEntry.label, "not run: " + e.getMessage());
                                    setupActivity.speedTestIndex++;
                                    break speedTest;
                                }
                                // This tick's time was passed to the task's constructor. The task
                                // is marked ready and posted on its own handler to start rendering
                                // frames.
                                renderTask.ready = true;
                                renderTask.handler.post(renderTask);
                                // Refreshes the progress line when the screen has one.
                                TextView textView = setupActivity.speedLine;
                                if (textView != null) {
                                    textView.setText(setupActivity.speedTestLine());
                                }
                            }
                        } else {
                            setupActivity.finishSpeedTest("interrupted");
                        }
                    }
                    // With a run present and not cancelled, each tick refreshes
                    // VerifyRecords.lastSeenAt, then handles either link-loss recovery or stage
                    // timeouts.
                    SetupActivity owner = this.activity;
                    SetupRun setupRun = owner.runner;
                    if (setupRun != null) {
                        if (!setupRun.cancelled) {
                            String[] entries = VerifyRecords.probeKinds;
                            VerifyRecords.lastSeenAt = SystemClock.elapsedRealtime();
                            if (setupRun.linkLost) {
                                // After the link is lost, the run waits up to 120 s for the ECU to
                                // return, counted from linkLostAt; past that it finishes with a
                                // pinned, enabled result.
                                if (elapsedRealtime - setupRun.linkLostAt > 120000) {
                                    DiagnosticLog.log("SETUP", "run: the ECU didn't come back in 2 minutes");
                                    PackageRecord result = setupRun.makeResult(2, 3776);
                                    result.enabled = true;
                                    result.pinned = true;
                                    setupRun.finish(result);
                                } else {
                                    EcuConnection connection = EcuConnection.current;
                                    // Recovery is tried only on a connected link with no active
                                    // TuneController2; otherwise the next tick looks again.
                                    if (connection != null && connection.isConnected() && !TuneController2.isActive()) {
                                        String rawSignature = TuneUtil.getSignatureForDisplay(setupRun.activity);
                                        // A null signature is treated as empty, and an empty
                                        // trimmed signature means nothing has identified itself
                                        // yet, so this tick does nothing more.
                                        if (rawSignature == null) {
                                            rawSignature = "";
                                        }
                                        String signature = rawSignature.trim();
                                        if (!signature.isEmpty()) {
                                            // A signature different from the run's ecuId means
                                            // another ECU answered, so the run ends instead of
                                            // resuming against it.
                                            if (!signature.equals(setupRun.ecuId)) {
                                                DiagnosticLog.log("SETUP", "run: a different ECU came back (" + signature + ")");
                                                PackageRecord result = setupRun.makeResult(1, 3777, signature);
                                                result.enabled = true;
                                                result.pinned = true;
                                                setupRun.finish(result);
                                            } else {
                                                String pendingName = TuneUtil.pendingName;
                                                // With no pending name yet, VerifyRecords is asked
                                                // to run when ready, unless it is already awaiting
                                                // the ECU.
                                                if (pendingName == null) {
                                                    if (!VerifyRecords.awaitingEcu) {
                                                        VerifyRecords.runWhenReady(null);
                                                    }
                                                } else if (setupRun.releaseName != null && !pendingName.equals(setupRun.releaseName)) {
                                                    // A pending name that differs from a known
                                                    // releaseName ends the run; a null releaseName
                                                    // accepts any pending name.
                                                    PackageRecord result = setupRun.makeResult(1, 3778, pendingName);
                                                    result.enabled = true;
                                                    result.pinned = true;
                                                    setupRun.finish(result);
                                                } else {
                                                    DiagnosticLog.log("SETUP", "run: the ECU is back — carrying on at stage " + setupRun.stage);
                                                    // Resumes: clears the loss state, adopts the new
                                                    // connection, takes a new generation number from the
                                                    // static runCounter, and restarts the stage clock so
                                                    // the stage timeout measures from the resume.
                                                    setupRun.linkLost = false;
                                                    setupRun.linkLostMessage = null;
                                                    setupRun.connection = connection;
                                                    setupRun.generation = ++SetupRun.runCounter;
                                                    setupRun.stageStartedAt = elapsedRealtime;
                                                    SetupActivity runActivity = setupRun.host.setupActivity;
                                                    if (!runActivity.destroyed) {
                                                        runActivity.render();
                                                    }
                                                    // Re-enters the stage that was interrupted; stages 0
                                                    // to 6 each have their own entry point, and any
                                                    // other stage goes to reverify.
                                                    switch (setupRun.stage) {
                                                        case 0:
                                                            setupRun.startVerification();
                                                            break;
                                                        case 1:
                                                            setupRun.startPageTransfer();
                                                            break;
                                                        case 2:
                                                            setupRun.runHealthCheck();
                                                            break;
                                                        case 3:
                                                            setupRun.runSettingsCheck();
                                                            break;
                                                        case 4:
                                                            setupRun.runOfflineCheck();
                                                            break;
                                                        case 5:
                                                            setupRun.runCrossCheck();
                                                            break;
                                                        case 6:
                                                            setupRun.retryCheck();
                                                            break;
                                                        default:
                                                            setupRun.reverify();
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                int stage = setupRun.stage;
                                // Stages 0, 1 and 4 get a 15 s limit and the relink path; every
                                // other stage gets 60 s and ends the run on timeout.
                                if (stage == 0 || stage == 1 || stage == 4) {
                                    i = 1;
                                }
                                long timeoutMillis;
                                if (i != 0) {
                                    timeoutMillis = 15000;
                                } else {
                                    timeoutMillis = 60000;
                                }
                                // Stage 7 is never timed. The limit counts from stageStartedAt,
                                // which a resume resets.
                                if (stage != 7 && elapsedRealtime - setupRun.stageStartedAt > timeoutMillis) {
                                    // attempt grows only on short-limit timeouts. Counting from 0,
                                    // the first two stalls relink and leave recovery to the
                                    // link-loss branch above, and the third, raising attempt to 3,
                                    // finishes the run.
                                    if (i != 0 && ++setupRun.attempt > 2) {
                                        DiagnosticLog.log("SETUP", "run: the ECU stalled 3 times — giving up");
                                        PackageRecord result = setupRun.makeResult(13, 3779);
                                        result.enabled = true;
                                        result.pinned = true;
                                        setupRun.finish(result);
                                    } else if (i != 0) {
                                        DiagnosticLog.log("SETUP", "run: no answer from the ECU for 15 s (stage " + stage + ") — relinking");
                                        setupRun.linkLostMessage = setupRun.resolveText(3780);
                                        setupRun.onLinkLost();
                                        TuneUtils.relink();
                                    } else {
                                        DiagnosticLog.log("SETUP", "run: a check took over 60 s (stage " + stage + ")");
                                        PackageRecord result = setupRun.makeResult(13, 3781);
                                        result.enabled = true;
                                        result.pinned = true;
                                        setupRun.finish(result);
                                    }
                                }
                            }
                        }
                        // Shows the elapsed run time in whole seconds, even for a cancelled run;
                        // for example, startedAt 5000 and now 95500 gives 90.
                        SetupActivity labelActivity = this.activity;
                        TextView elapsedLabel = labelActivity.runClock;
                        if (elapsedLabel != null) {
                            elapsedLabel.setText(DashForgeUtils.formatDuration((elapsedRealtime - labelActivity.runner.startedAt) / 1000));
                        }
                    } else {
                        // No run: a positive connectStartedAt means a connect attempt is being
                        // timed.
                        if (owner.connectStartedAt > 0) {
                            // The attempt counts as connected only with a link and a non-empty
                            // setup key; that case is the else branch further down.
                            if (!EcuConnection.hasLink() || this.activity.currentSetupKey().isEmpty()) {
                                MultiCallback link = TuneUtils.controller;
                                // While the link manager reports status 2, the attempt keeps
                                // waiting without a timeout check.
                                if (link == null || ((EcuLinkManager) link.owner).linkStatus() != 2) {
                                    SetupActivity waitingActivity = this.activity;
                                    long startedAt = waitingActivity.connectStartedAt;
                                    // The wait counts from the later of the attempt start and the
                                    // manager's last status change, so status activity pushes the
                                    // deadline back. For example, start 1000, last status 7000 and
                                    // now 18000 gives 11000 ms.
                                    long waited = elapsedRealtime - Math.max(startedAt, link != null ? ((EcuLinkManager) link.owner).linkState.lastStatusMillis : 0L);
                                    EcuConnection connection = EcuConnection.current;
                                    // The limit is 16 s for a Bluetooth connection and 10 s
                                    // otherwise, so an 11000 ms wait times out on a cable link but
                                    // not over Bluetooth.
                                    if (waited > Math.max(10000L, connection != null && connection.bluetooth ? 16000L : 10000L)) {
                                        DiagnosticLog.log("SETUP", "connect: no answer in 10 s (" + TuneUtil.signature + ")");
                                        MultiCallback failedLink = TuneUtils.controller;
                                        // The probe is told the handshake failed before the retry
                                        // decision.
                                        if (failedLink != null) {
                                            ((EcuLinkManager) failedLink.owner).linkHelper.onHandshakeFailed("setup: no answer");
                                        }
                                        // connectInProgress records that the single retry has been
                                        // used; once it is set, the next timeout goes straight to
                                        // failure.
                                        if (!this.activity.connectInProgress) {
                                            // One retry with the other link protocol before giving up.
                                            MultiCallback retryLink = TuneUtils.controller;
                                            if (retryLink != null) {
                                                EcuLinkManager ecuLinkManager = (EcuLinkManager) retryLink.owner;
                                                String address = ecuLinkManager.linkState.deviceKey;
                                                if (address != null) {
                                                    // No retry without a controller or device key, or
                                                    // for an ECU marked MS1 in preferences; i stays 0
                                                    // and the attempt fails below.
                                                    if (!DashPrefs.isEcuMs1(ecuLinkManager.dashActivity)) {
                                                        ecuLinkManager.resetLinkState();
                                                        TuneUtil.reset();
                                                        LinkProtocolProbe linkProtocolProbe = ecuLinkManager.linkHelper;
                                                        // Picks the protocol other than the one stored for
                                                        // the device: a stored "ms1" gets one standard try
                                                        // through skipKey, and anything else gets one MS1
                                                        // try, with the device added to the tried set.
                                                        if ("ms1".equals(DashPrefs.dashPrefs(linkProtocolProbe.activity).getString("linkProto:".concat(address), null))) {
                                                            linkProtocolProbe.skipKey = address;
                                                            DiagnosticLog.log("LINK", "setup: one standard try on ".concat(LinkProtocolProbe.shortName(address)));
                                                        } else {
                                                            LinkProtocolProbe.ms1TriedDevices.add(address);
                                                            linkProtocolProbe.ms1Candidate = address;
                                                            DiagnosticLog.log("LINK", "setup: one MS1 try on ".concat(LinkProtocolProbe.shortName(address)));
                                                        }
                                                        // The retry counts as started only if setupLink
                                                        // returns true.
                                                        if (retryLink.setupLink()) {
                                                            i = 1;
                                                        }
                                                    }
                                                }
                                            }
                                            if (i != 0) {
                                                SetupActivity retryActivity = this.activity;
                                                retryActivity.connectInProgress = true;
                                                // Restarts the wait clock so the retry gets a full
                                                // timeout of its own.
                                                retryActivity.connectStartedAt = elapsedRealtime;
                                                retryActivity.logEvent("connect: no answer — trying the other protocol once");
                                            } else {
                                                SetupActivity failedActivity = this.activity;
                                                // Clearing connectStartedAt ends the watch. If no
                                                // link remains, the screen is flagged as failed and
                                                // the probe's one-try choices are cleared, or the
                                                // shared link is stopped when no controller exists.
                                                failedActivity.connectStartedAt = 0L;
                                                failedActivity.logEvent("connect: nothing answered");
                                                if (!EcuConnection.hasLink()) {
                                                    this.activity.connectFailed = true;
                                                    MultiCallback staleLink = TuneUtils.controller;
                                                    if (staleLink != null) {
                                                        EcuLinkManager manager = (EcuLinkManager) staleLink.owner;
                                                        manager.resetLinkState();
                                                        LinkProtocolProbe probe = manager.linkHelper;
                                                        probe.ms1Candidate = null;
                                                        probe.skipKey = null;
                                                    } else {
                                                        EcuLink.getInstance().stopLink();
                                                    }
                                                }
                                            }
                                        } else {
                                            // The same failure path, taken when the one retry has
                                            // already been used.
                                            SetupActivity failedActivity = this.activity;
                                            failedActivity.connectStartedAt = 0L;
                                            failedActivity.logEvent("connect: nothing answered");
                                            if (!EcuConnection.hasLink()) {
                                                this.activity.connectFailed = true;
                                                MultiCallback staleLink = TuneUtils.controller;
                                                if (staleLink != null) {
                                                    EcuLinkManager manager = (EcuLinkManager) staleLink.owner;
                                                    manager.resetLinkState();
                                                    LinkProtocolProbe probe = manager.linkHelper;
                                                    probe.ms1Candidate = null;
                                                    probe.skipKey = null;
                                                } else {
                                                    EcuLink.getInstance().stopLink();
                                                }
                                            }
                                        }
                                        // Redraws after any timeout outcome.
                                        this.activity.render();
                                    } else {
                                        // Still within the limit, so only the run progress display
                                        // is updated.
                                        SetupActivity.updateRunProgress(this.activity);
                                    }
                                } else {
                                    SetupActivity.updateRunProgress(this.activity);
                                }
                            } else {
                                SetupActivity connectedActivity = this.activity;
                                // Connected: stops timing the attempt and clears any earlier
                                // failure flag.
                                connectedActivity.connectStartedAt = 0L;
                                connectedActivity.connectFailed = false;
                                DiagnosticLog.log("SETUP", "connected: " + this.activity.currentSetupKey());
                                this.activity.logEvent("connected: " + this.activity.currentSetupKey());
                                this.activity.render();
                            }
                        } else {
                            // Re-render only when the link status seen by the screen changes.
                            String status = EcuConnection.hasLink() + "|" + this.activity.currentSetupKey() + "|" + TuneUtil.pendingName + "|" + TuneController2.isActive() + "|"
                                    + System.identityHashCode(EcuConnection.current) + "|" + EcuConnection.isConnected() + "|" + TuneUtil.signature;
                            // The key joins link state, setup key, pending name, controller
                            // activity, the identity of the current connection object, connection
                            // state and signature. identityHashCode catches a replaced connection
                            // even when everything else matches.
                            if (!status.equals(this.activity.pendingStatus)) {
                                SetupActivity statusActivity = this.activity;
                                statusActivity.pendingStatus = status;
                                statusActivity.render();
                            }
                        }
                    }
                    // Re-posts only from inside the not-destroyed check, so destroying the
                    // activity ends the one-second loop.
                    this.activity.uiHandler.postDelayed(this, 1000L);
                    return;
                }
                return;
            }
            case 5: {
                SetupActivity setupActivity = this.activity;
                if (setupActivity.runner != null && !setupActivity.destroyed) {
                    // Advances the spinner frame and wraps at the frame count; for example, with 4
                    // frames, 3 goes back to 0.
                    setupActivity.runTick = (setupActivity.runTick + 1) % SetupActivity.SPINNER_FRAMES.length;
                    ArrayList<TextView> codeRows = setupActivity.runningLines;
                    int size = codeRows.size();
                    while (i < size) {
                        TextView textView = codeRows.get(i);
                        i++;
                        // Empty lines are skipped. On the others the first character is replaced
                        // with the current frame, so each running line's first character is taken
                        // as its spinner slot.
                        if (textView.getText().length() > 0) {
                            textView.setText(SetupActivity.SPINNER_FRAMES[setupActivity.runTick] + textView.getText().toString().substring(1));
                        }
                    }
                    // Repeats every 250 ms until the run ends or the activity is destroyed.
                    setupActivity.uiHandler.postDelayed(this, 250L);
                    return;
                }
                return;
            }
            default: {
                SetupActivity setupActivity = this.activity;
                // The problem is kept while a quick tune is active and cleared otherwise; the
                // screen is redrawn in both cases.
                if (!CacheState.isQuickTuneActive()) {
                    setupActivity.problem = null;
                }
                String[] stepTitles = SetupActivity.STEP_TITLES;
                this.activity.render();
                return;
            }
        }
    }
}
