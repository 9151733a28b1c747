/*
 * Runs one of fifteen dash-screen jobs on the DashActivity it holds, picked by an action code.
 * Codes above 0xE all fall to the log-restart branch. Most jobs read or set flags on the activity
 * directly, so they share its state. Three jobs repost themselves on the activity's handler. Code
 * 3 retries a permission prompt every 1.5 s, 0xB refreshes link state every 200 ms while the lap
 * timer runs, and 0xC is the one-second tick. That tick applies reloader changes and expires old
 * GPS speed. It runs the comms watchdog, keeps the log button and usage clock up to date, and
 * starts Plus refreshes. It also applies a stored switch after connecting and clears the coach
 * info.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.NavActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.TuneLibraryActivity;

import java.util.ArrayList;
import java.util.Set;

public final class DashActionTask implements Runnable {
    /**
     * Fixed for the task's life. A self-reposting task always reruns the same job.
     */
    public final int action;
    public final DashActivity activity;

    public DashActionTask(DashActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0x0:
                // Only clears the flag. Case 1 clears it too, before opening the library.
                activity.tuneLibraryPrompted = false;
                return;
            case 0x1:  // open tune library
                activity.tuneLibraryPrompted = false;
                activity.startActivity(new Intent(activity, TuneLibraryActivity.class));
                return;
            case 0x2:  // open setup when unassigned entries are waiting
                // The request flag is consumed before the directory check, so one request opens
                // setup at most once even when no files are waiting.
                if (activity.setupFilesRequested && !activity.isFinishing() && activity.resumed) {
                    activity.setupFilesRequested = false;
                    if (ByteText.listKeptFiles(ByteText.pendingDir(activity, "_unassigned")).length > 0) {
                        // CLEAR_TOP with SINGLE_TOP brings back an existing SetupActivity in the
                        // task instead of stacking a second one. step 1 and incoming are passed as
                        // extras.
                        activity.startActivity(new Intent(activity, SetupActivity.class).putExtra("step", 1)
                            .putExtra("incoming", true)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    }
                }
                return;
            case 0x3:  // prompt for local-network permission
                // The prompt is only considered on a resumed, unlocked screen that lacks the
                // permission, with a nonzero ECU protocol selected.
                if (activity.resumed && !activity.isFinishing() && !PermissionHelper.hasLocalNetwork(activity)
                    && !ForgeBaseActivity.isDeviceLocked(activity) && InstallIds.ecuProtocol(activity) != 0) {
                    if (PermissionHelper.requestPending) {
                        // A request is already showing: check again later, up to 20 times.
                        if (++activity.localNetworkRetries < 20) {
                            // Reposts this same task. The retry count lives on the activity, so
                            // the limit spans all reposts. Counts 1 to 19 each repost, and the
                            // 20th check stops, so waiting lasts at most about 19 × 1.5 s = 28.5
                            // s.
                            activity.handler.postDelayed(this, 1500L);
                        }
                    } else if (PermissionHelper.canShowPrompt(activity)) {
                        DiagnosticLog.log("HUD", "asking for local network access");
                        PermissionHelper.requestLocalNetwork(activity);
                    }
                }
                return;
            case 0x4:  // open the nav screen
                try {
                    activity.startActivity(new Intent(activity, NavActivity.class));
                    // Animations are looked up by name at run time. getIdentifier yields 0 when
                    // one is missing, and any failure in the launch is swallowed.
                    activity.overridePendingTransition(
                        activity.getResources().getIdentifier("slide_in_top", "anim", activity.getPackageName()),
                        activity.getResources().getIdentifier("slide_out_bottom", "anim", activity.getPackageName())
                    );
                } catch (Throwable t) {}
                return;
            case 0x5:
                if (activity.logButton != null) {
                    String logText = activity.logButtonText();
                    // contentEquals compares directly against the button's CharSequence, so
                    // setText runs only on a real change.
                    if (!logText.contentEquals(activity.logButton.getText())) {
                        activity.logButton.setText(logText);
                    }
                }
                activity.updateLapButton();
                return;
            case 0x6:
                activity.pickDevice();
                return;
            case 0x7:
                DashActivity.superBack(activity);
                return;
            case 0x8:
                DashActivity.maybePromptTune(activity);
                return;
            case 0x9:
                activity.showTopBar();
                return;
            case 0xA:
                if (EcuConnection.hasLink()) {
                    Flags.refresh(activity);
                }
                return;
            case 0xB:  // repeats every 200 ms while the lap timer is active
                // The loop ends once the screen pauses or the timer stops. Clearing
                // autoStartHandled lets the one-second tick post refreshTask again when the timer
                // next becomes active.
                if (activity.resumed && LapTimer2.instance.isActive()) {
                    DashActivity.refreshLinkState(activity);
                    activity.handler.postDelayed(this, 200L);
                } else {
                    activity.autoStartHandled = false;
                }
                return;
            case 0xC: {  // one-second tick
                boolean currentState = activity.reloader.readState();
                // Applies on the first tick, or when the state differs from the last one applied.
                // For example, after true was applied, a second true does nothing and a false is
                // applied once.
                if (!(activity.reloader.initialized && currentState == activity.reloader.lastValue)) {
                    activity.reloader.initialized = true;
                    activity.reloader.lastValue = currentState;
                    activity.reloader.apply(currentState);
                }
                // Let a reading older than 4 s go stale.
                if (!Double.isNaN(activity.gps.lastSpeed)
                    && SystemClock.elapsedRealtime() - activity.gps.lastSpeedTime > 4000) {
                    activity.gps.lastSpeed = Double.NaN;
                }
                TuneStatusPanel ns = activity.statusPanel;
                LapPanel rp = activity.lapPanel;
                // Comms watchdog: once frames have stopped arriving for too long, switch the dash to
                // its "no data" state.
                if (!activity.awaitingFirstData && activity.lastDataAt != 0L) {
                    // Protocol 2 gets a 5 s limit and every other protocol 3 s. With protocol 1, a
                    // last frame at 10 000 ms trips the watchdog on the first tick after 13 000
                    // ms.
                    long stallLimit = InstallIds.ecuProtocol(activity) == 2 ? 5000L : 3000L;
                    if (SystemClock.elapsedRealtime() - activity.lastDataAt > stallLimit) {
                        activity.awaitingFirstData = true;
                        DiagnosticLog.log("LINK", "no ECU data for " + stallLimit + " ms — dash shows no data");
                        // The readouts go to null or NaN and the gear to an en dash, so the dash
                        // shows nothing rather than the last live values.
                        activity.readouts.lastData = null;
                        activity.readouts.lastMpg = Double.NaN;
                        activity.readouts.lastFuel = Double.NaN;
                        activity.readouts.gearText = "\u2013";
                        activity.hudTripRate = Double.NaN;
                        TuneStatusPanel2 overlay = activity.hudOverlay;
                        if (overlay.bannerView != null) overlay.bannerView.setVisibility(View.GONE);
                        if (overlay.dialogLabelView != null) overlay.dialogLabelView.setVisibility(View.GONE);
                        WarningState gaugePanel = activity.warnings;
                        ArrayList timings = gaugePanel.states;
                        if (timings != null) {
                            for (Object o : timings) {
                                TimingState timing2 = (TimingState) o;
                                // -1 marks each timing as not started, and activeIndex -1 means
                                // no rule is shown.
                                timing2.firstSeenAt = -1L;
                                timing2.showing = false;
                                timing2.runningSince = -1L;
                                timing2.clearedAt = -1L;
                                timing2.lowRpmCount = 0;
                            }
                            gaugePanel.activeIndex = -1;
                        }
                        // The lap panel and its timer are both cleared, so lap state does not
                        // carry over the data gap.
                        rp.reset();
                        rp.timer.clear();
                        ArrayList list = (ArrayList) ns.rows;
                        for (Object o : list) {
                            ViewState rvs = (ViewState) o;
                            TextView urlView = rvs.label;
                            if (urlView == null) continue;
                            // Rows whose rule mode is 2 stay visible with a dash placeholder;
                            // every other row is hidden.
                            if (rvs.owner.mode == 2) {
                                // The rule's value is followed by an em dash. rvs.text is nulled
                                // so the next real value is written even if it equals the old one.
                                urlView.setText(rvs.owner.value + ": \u2014");
                                rvs.text = null;
                            } else {
                                urlView.setVisibility(View.GONE);
                            }
                            rvs.active = false;
                        }
                        // Show the "no data" notice, created on first use.
                        boolean stuck = EcuLinkManager.blockedAfterDisconnect;
                        DashActivity host = (DashActivity) ns.host;
                        if (ns.root != null) {
                            // Built only once and reused on later stalls. It is added both to the
                            // root and to ignoredViews.
                            if (ns.expectedId == null) {
                                ns.expectedId = new TextView(host);
                                ((TextView) ns.expectedId).setTextSize(15);
                                ((TextView) ns.expectedId).setTypeface(Typeface.DEFAULT_BOLD);
                                ((TextView) ns.expectedId).setPadding(ns.dpToPx(16), ns.dpToPx(6), ns.dpToPx(16), ns.dpToPx(6));
                                GradientDrawable bg5 = new GradientDrawable();
                                bg5.setCornerRadius(ns.dpToPx(20));
                                bg5.setColor(0xE0B71C1C);
                                ((TextView) ns.expectedId).setBackground(bg5);
                                ((TextView) ns.expectedId).setTextColor(0xffffffff);
                                FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(-2, -2);
                                // 0x31 is Gravity.TOP | Gravity.CENTER_HORIZONTAL, and -2 is
                                // WRAP_CONTENT. The notice sits centred 84 dp below the top.
                                lp1.gravity = 0x31;
                                lp1.topMargin = ns.dpToPx(84);
                                ((TextView) ns.expectedId).setLayoutParams(lp1);
                                TextView warn = (TextView) ns.expectedId;
                                ((ArrayList) ns.ignoredViews).add(warn);
                                ((FrameLayout) ns.root).addView(warn);
                            }
                            ((TextView) ns.expectedId).setText(TuneUtil.getStringOrFallback(host, stuck ? 1121 : 1122));
                            ((TextView) ns.expectedId).setVisibility(View.VISIBLE);
                            ((TextView) ns.expectedId).bringToFront();
                        }
                    }
                }
                // Only touch the view when the text actually changed.
                if (activity.logButton != null) {
                    String logText = activity.logButtonText();
                    if (!logText.contentEquals(activity.logButton.getText())) {
                        activity.logButton.setText(logText);
                    }
                }
                // Shows the toast once after the writer has fully stopped following a stop
                // request, then clears the request.
                if (!activity.logWriter.running && activity.logWriter.stopping) {
                    activity.logWriter.stopping = false;
                    Utils.showToast(activity, 0x29A, activity, 1);
                }
                DashActivity.refreshLinkState(activity);
                if (LapTimer2.instance.isActive()) {
                    // Posts refreshTask once per lap-timer session. Case 0xB clears the flag when
                    // the session ends.
                    if (!activity.autoStartHandled) {
                        activity.autoStartHandled = true;
                        activity.handler.post(activity.refreshTask);
                    }
                }
                activity.updateConnectButton();
                // Tick the per-install usage clock once a minute.
                long nowMs = SystemClock.elapsedRealtime();
                // A negative lastCheckAt means never checked, so the first tick runs the minute
                // work at once.
                if (InstallIds.lastCheckAt < 0L || nowMs - InstallIds.lastCheckAt >= 60_000L) {
                    long priorMs = InstallIds.lastCheckAt;
                    InstallIds.lastCheckAt = nowMs;
                    InstallIds.onMinuteTick(activity);
                    InstallIds.refreshCounters();
                    InstallIds.syncState(activity);
                    if (InstallIds.appContext != null) {
                        Context appContext = InstallIds.appContext;
                        synchronized (InstallIds.class) {
                            long alive = InstallIds.accumulatedMs;
                            long loaded = InstallIds.baseMs;
                            long started = InstallIds.runStartedAt;
                            // When a run start is known, alive is baseMs plus the time since that
                            // start. For example, start 10 000, now 70 000 and base 5000 give 65
                            // 000. Without a start, the gap since the previous minute check is
                            // added, but only to a nonzero total.
                            if (started >= 0L) {
                                long elapsed = Math.max(0L, nowMs - started) + loaded;
                                alive = Math.max(alive, elapsed);
                            } else if (priorMs >= 0L && alive > 0L && nowMs > priorMs) {
                                alive += nowMs - priorMs;
                            }
                            // The total only ever grows. It is saved once more than 10 minutes
                            // (600 000 ms) separate it from lastSavedMs.
                            if (alive > InstallIds.accumulatedMs) {
                                InstallIds.accumulatedMs = alive;
                                if (InstallIds.accumulatedMs - InstallIds.lastSavedMs > 600000L) {
                                    InstallIds.saveTotals(appContext);
                                }
                            }
                        }
                    }
                }
                PlusUpgrade.fetchRevokedIfDue(activity);
                UpdateManager.scheduleBackgroundCheck(activity);
                // Refresh the Plus state on a background thread at most every 15 minutes.
                if (!PlusUpgrade.refreshInFlight) {
                    long refreshNow = SystemClock.elapsedRealtime();
                    if (refreshNow >= PlusUpgrade.nextRefreshAt) {
                        // The next due time is set and the in-flight flag raised before the thread
                        // starts. Ticks skip the refresh while the flag stays set, and before 15
                        // minutes have passed.
                        PlusUpgrade.nextRefreshAt = refreshNow + 900000L;
                        // The thread gets the application context when there is one, not the
                        // activity.
                        Context context = activity.getApplicationContext() != null
                            ? activity.getApplicationContext() : activity;
                        PlusUpgrade.refreshInFlight = true;
                        new Thread(new PropertyCaptureTask(context, false, 1), "plus-refresh").start();
                    }
                }
                Set trackedIds = InstallIds.trackedIds;
                if (!activity.nearbyPermissionPending && InstallIds.needsNearbyPermission(activity)) {
                    // Set before the nav button update, so this branch runs once rather than every
                    // tick.
                    activity.nearbyPermissionPending = true;
                    activity.updateNavButton();
                    if (activity.dashChanged()) {
                        activity.reloadDash();
                    }
                }
                // Show the dialog label only while a downloaded update is pending.
                activity.hudOverlay.refreshStatus();
                if (activity.hudOverlay.dialogLabelView != null) {
                    // Visibility is changed only when it differs, which avoids redundant view
                    // updates each second.
                    int labelVisibility = UpdateManager.isDownloaded() ? View.VISIBLE : View.GONE;
                    if (activity.hudOverlay.dialogLabelView.getVisibility() != labelVisibility) {
                        activity.hudOverlay.dialogLabelView.setVisibility(labelVisibility);
                    }
                }
                boolean hasDevice = EcuConnection.hasLink();
                if (!hasDevice) {
                    // Losing the link resets navRegistered, so after a reconnect the stored switch
                    // is checked again.
                    activity.navRegistered = false;
                } else if (!activity.navRegistered && TuneController.pendingTune == null
                    && RamHold.currentHeldPage() < 0) {
                    String tuneKey = TuneController.findActiveTune(activity);
                    if (tuneKey != null && LapStorage.loadSwitchJson(activity, tuneKey).length() > 0) {
                        Flags.refresh(activity);
                        // Nothing is marked as handled until the flags could be read; retry next tick.
                        if (Flags.current() != null) {
                            // Both branches mark the tune as handled. Only a valid switch for this
                            // car is applied, via DashActivityCallbacks.
                            if (!LapStorage.hasValidSwitchForCar(activity, tuneKey)) {
                                activity.navRegistered = true;
                            } else {
                                activity.navRegistered = true;
                                LapStorage.applyFirstValidSwitch(activity.getApplicationContext(), tuneKey,
                                    new DashActivityCallbacks(activity));
                            }
                        }
                    }
                }
                // Clear the coach info once it has been shown for 5 s.
                if (activity.coachState != null) {
                    long ca = SystemClock.elapsedRealtime();
                    // coachStateAt is the time the info appeared. It is cleared on the first tick
                    // after 5000 ms.
                    if (ca - activity.coachStateAt > 5000L) {
                        activity.coachState = null;
                        activity.updateCoach();
                    }
                }
                // Run again in one second.
                activity.handler.postDelayed(this, 0x3E8);
                return;
            }
            case 0xD: {  // report whether the nav bar is showing
                View navBar = activity.topBar;
                // Counts as shown only when the bar exists and is VISIBLE. INVISIBLE counts as
                // hidden.
                boolean shown = navBar != null && navBar.getVisibility() == View.VISIBLE;
                activity.updateInsets(shown);
                return;
            }
            case 0xE: {  // hide the nav bar and its items
                View navBar = activity.topBar;
                if (navBar != null) {
                    navBar.setVisibility(View.GONE);
                }
                // The two arrows and the version label are faded out along with the bar, and the
                // activity records the bar as hidden.
                DashActivity.fadeHint(activity.prevArrow, false);
                DashActivity.fadeHint(activity.nextArrow, false);
                DashActivity.fadeHint(activity.versionLabel, false);
                activity.setTopBarShown(false);
                return;
            }
            default:
                // Reached for action codes above 0xE. A log that was running when Android
                // re-created the screen is restarted in a fresh file.
                final LogWriter logger2 = activity.logWriter;
                {
                    if (!logger2.running) {
                        DiagnosticLog.log("LOG",
                            "screen re-created by Android while logging — starting a new log");
                        activity.toggleLog();
                        // Only confirm when the fresh file actually started.
                        if (logger2.running) {
                            Utils.showToast(activity, 0x276, activity, 1);
                        }
                    }
                }
                return;
        }
    }
}
