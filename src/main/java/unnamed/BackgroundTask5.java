/*
 * Runs one of many unrelated jobs, picked by the integer kind passed to the constructor and
 * applied to target, which each branch casts to the type it expects. Several branches schedule
 * themselves again through a Handler or postOnAnimation and so form repeating loops: the link
 * watchdog, the fling coast, the blinking badge, the nav relay, the link check and the performance
 * redraw. Kind 15 instead blocks its calling thread in linkLoop until one ECU connection ends.
 * Much of the state is static and shared with other code, held in fields of EcuConnection,
 * EcuLinkManager, PerfTracker and BillingHelper. A target whose type doesn't match its kind fails
 * at the cast with a ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.AutoTuneActivity;
import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.DynoActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.LapTimerActivity;
import cc.mibevo.dashforge.LogChannelsActivity;
import cc.mibevo.dashforge.LogViewerActivity;
import cc.mibevo.dashforge.NavActivity;
import cc.mibevo.dashforge.OutputTestActivity;
import cc.mibevo.dashforge.PerfActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.TrackActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Runnable whose work is chosen by {@code kind}; {@code target} holds the object it acts on.
 */
public final class BackgroundTask5 implements Runnable {

    /**
     * Chooses the branch in run(). Values 0 through 28 have their own cases, and any other value
     * falls to the default purchase-restore retry.
     */
    public final int kind;
    /**
     * The object the chosen branch acts on. Its required type depends on kind, and for some kinds
     * it is a holder whose own fields carry the real objects. For example, kind 11 expects another
     * BackgroundTask5 whose target is a MenuActionTask.
     */
    public final Object target;

    /**
     * Both fields are final, so an instance always does the same job, and the repeating branches
     * can post this same instance again.
     */
    public BackgroundTask5(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /** Runs one ECU connection: open, handshake, stream realtime data, then tear down. */
    private void linkLoop() {
        // The target must be the EcuConnection to drive. The method blocks on the calling thread
        // from opening through streaming to teardown, and the finally block runs however it exits.
        EcuConnection link = (EcuConnection) target;
        try {
            try {
                String portName = link.adapter.getName();
                Context ctx = link.context;
                String status = "";
                // The connecting status is formatted with the adapter name when a context exists,
                // and is empty otherwise.
                link.showStatus(ctx != null ? TuneUtil.formatText(ctx, 1560, portName) : "");
                // opened becomes true as soon as the adapter returns its source, before either
                // stream is opened. A failure inside openOutput or openInput therefore still
                // counts as opened, both in the watchdog's retry bookkeeping and in the error
                // text.
                link.transport = link.adapter.getSource();
                link.opened = true;
                OutputStream out = link.transport.openOutput();
                DataInputStream in = new DataInputStream(link.transport.openInput());
                // The bluetooth flag is assigned inside this log call: a port name starting with
                // "BT" means Bluetooth, and anything else is logged as USB. It has to be set here
                // because the pause, the drain, the read path and the miss limit below all read
                // it.
                DiagnosticLog.log("LINK", "BT-resilient build; transport="
                        .concat((link.bluetooth = portName.startsWith("BT")) ? "Bluetooth" : "USB"));
                // The pause before the first exchange is 250 ms for Bluetooth and 100 ms for USB.
                Thread.sleep(link.bluetooth ? 250L : 100L);
                if (link.bluetooth) {
                    // Discard bytes left over before the handshake.
                    int drained = EcuConnection.drainInput(in);
                    if (drained > 0) {
                        DiagnosticLog.log("BT", "drained " + drained + " stale byte(s) before handshake");
                    }
                }
                // Any nonzero mode goes to runSpecialMode instead of handshaking and streaming.
                // The flag passed is true for every mode except 1. sessionLinked stays false on
                // this path, so the finally block counts no drop.
                int mode = link.mode;
                if (mode != 0) {
                    link.runSpecialMode(out, in, mode != 1);
                    return;
                }
                // handshaking stays true for the whole handshake. The watchdog in case 2 reads it
                // and allows 16 s instead of 10 s before it declares the connect stalled.
                link.handshaking = true;
                try {
                    String signature = link.handshake(out, in);
                    // A stop request or skipStreaming set during the handshake ends the method
                    // here, and the finally block marks the link disconnected.
                    if (!link.running || link.skipStreaming) {
                        link.handshaking = false;
                        return;
                    }
                    link.onHandshake(signature, out, in);
                } catch (Throwable t) {
                    try {
                        TuneUtil.setSignature("");
                        ctx = link.context;
                        if (ctx != null) {
                            status = TuneUtil.getStringOrFallback(ctx, 1561);
                        }
                        link.showStatus(status);
                    } catch (Throwable t2) {
                        link.handshaking = false;
                        throw t2;
                    }
                }
                // Cleared on both the success path and the handled-failure path before streaming
                // starts.
                link.handshaking = false;
                try {
                    // A failure to restore a held page is only logged under PAGE and does not stop
                    // link-up.
                    RamHold.restoreHold(link.context);
                } catch (Throwable t) {
                    DiagnosticLog.log("PAGE", "link-up: " + t);
                }
                // From here on sessionLinked is true, so when the link ends the finally block
                // counts a drop and calls the logger and output updates with true.
                link.streaming = true;
                link.sessionLinked = true;
                // sessionsStarted is static, so it counts sessions across every connection object.
                EcuConnection.sessionsStarted++;
                // Output tests left on for this ECU are switched off, once no page is held.
                RamHold.postOrDefer(new BackgroundTask8(link.context, 3));
                // The realtime request and its CRC-framed form are built once and reused for every
                // read in the loop.
                byte[] request = EcuConnection.buildRealtimeRequest();
                byte[] encoded = FileUtil2.withCrcFrame(request);
                // startedAt sets the 4 s grace period for the signature retry. lastGoodFrame
                // starts at the current time, so the 10 s no-frame limit counts from the start of
                // streaming.
                long startedAt = SystemClock.elapsedRealtime();
                long lastGoodFrame = SystemClock.elapsedRealtime();
                // misses counts read timeouts that follow each other. It goes back to 0 only after
                // a cycle reaches its sleep, because the timeout path continues before that point.
                int misses = 0;
                // pagesPolled starts false so the first cycle always polls pages, whatever the
                // fast setting.
                boolean pagesPolled = false;
                long lastPoll = 0L;
                while (link.running) {
                    long ioStart = SystemClock.elapsedRealtime();
                    // Pending writes are serviced before each read, and their time is added to
                    // ioMillis.
                    link.serviceWrites(out, in);
                    link.ioMillis += SystemClock.elapsedRealtime() - ioStart;
                    // Example: the handshake failed and left the signature empty, the first good
                    // frame has synced the link, more than 4000 ms have passed, and
                    // signatureRetries is 0. The counter becomes 1 and the IOException ends this
                    // link so a new connection asks again. signatureRetries is static and nothing
                    // in this method resets it, so once it reaches 2 streaming simply continues
                    // without a signature.
                    if (TuneUtil.signature.isEmpty() && link.synced && EcuConnection.signatureRetries < 2
                            && SystemClock.elapsedRealtime() - startedAt > 4000L) {
                        EcuConnection.signatureRetries++;
                        DiagnosticLog.log("LINK", "streaming without a signature: reconnecting to ask again ("
                                + EcuConnection.signatureRetries + " of 2)");
                        throw new IOException("no signature yet \u2014 reconnecting to ask the ECU again");
                    }
                    long readStart = SystemClock.elapsedRealtime();
                    RealtimeFrame frame;
                    try {
                        if (link.bluetooth) {
                            // Bluetooth reads go through readRealtimeRetrying with 3 as its last
                            // argument, while USB makes one readRealtime call per cycle.
                            frame = link.readRealtimeRetrying(out, in, request, encoded, 3);
                        } else {
                            frame = link.readRealtime(out, in, request, encoded);
                        }
                        // Only successful reads are recorded in frameTimer. A timeout jumps
                        // straight to the catch below.
                        link.frameTimer.record(SystemClock.elapsedRealtime() - readStart);
                    } catch (StreamException timeout) {
                        link.badFrames++;
                        misses++;
                        if (misses >= (link.bluetooth ? 2 : 3)) {
                            throw new IOException("the ECU stopped answering");
                        }
                        continue;
                    }
                    // A frame counts as good only when it is non-null, ok, has id 0 and has a
                    // payload of at least TuneUtil.getMaxSize() bytes. Any other result raises
                    // badFrames and leaves lastGoodFrame unchanged.
                    if (frame != null && frame.ok && frame.id == 0
                            && frame.payload.length >= TuneUtil.getMaxSize()) {
                        // synced is set only on the first good frame. It also gates the signature
                        // retry above.
                        if (!link.synced) {
                            link.synced = true;
                            DiagnosticLog.log("BT", "first good realtime frame (" + frame.payload.length
                                    + "B) \u2014 link synced");
                        }
                        link.onRealtimeFrame(frame.payload);
                        lastGoodFrame = SystemClock.elapsedRealtime();
                    } else {
                        link.badFrames++;
                    }
                    // Reads can succeed without any frame counting as good, so time alone also
                    // ends the link. Example: last good frame at 20000 ms, now 30001 ms,
                    // difference 10001 > 10000, so it throws.
                    if (SystemClock.elapsedRealtime() - lastGoodFrame > 10000L) {
                        throw new IOException("no usable realtime frame for 10 s");
                    }
                    // Logger and outputs are refreshed with false on every cycle. The finally
                    // block calls them once more with true when the link ends.
                    link.updateLogger(false);
                    link.updateOutputs(false);
                    // Fast mode is on if either the link monitor or the static polling flag asks
                    // for it.
                    boolean fast = LinkMonitor.instance.fastUpdates || EcuConnection.fastPolling;
                    // Poll pages once after link-up, then every 16 s unless fast updates are on.
                    if (TuneUtil.pagePollingEnabled()
                            && (!pagesPolled || !fast && SystemClock.elapsedRealtime() - lastPoll >= 16000L)) {
                        // lastPoll is taken before the poll, so the poll's own duration counts
                        // toward the 16 s interval and is added to ioMillis below.
                        lastPoll = SystemClock.elapsedRealtime();
                        try {
                            link.pollPages(out, in);
                        } catch (PageException e) {
                            throw e;
                        } catch (Throwable ignored) {
                            // Other page-poll failures don't end the link.
                        }
                        link.ioMillis += SystemClock.elapsedRealtime() - lastPoll;
                        pagesPolled = true;
                    }
                    // Pause per cycle: 5 ms in fast mode, 12 ms on USB without power saving, and
                    // 60 ms otherwise, that is on Bluetooth or when power saving is on.
                    long pause;
                    if (fast) {
                        pause = 5L;
                    } else if (!link.bluetooth && !TuneUtil.isPowerSaving()) {
                        pause = 12L;
                    } else {
                        pause = 60L;
                    }
                    Thread.sleep(pause);
                    // Reached only after a full cycle, so a timeout earlier in the same cycle no
                    // longer counts toward the miss limit.
                    misses = 0;
                }
            } catch (Throwable e) {
                // Every failure lands here, including the deliberate IOExceptions above and an
                // interrupted sleep.
                DiagnosticLog.log("LINK", "link error: " + e);
                // An error is reported only while running is still true. A link stopped by
                // clearing running ends without a message.
                if (link.running) {
                    Context ctx = link.context;
                    String message;
                    if (ctx != null) {
                        // Without a context the text falls back to a plain "Disconnected: "
                        // prefix. In both cases opened is passed to describeError.
                        message = TuneUtil.formatText(ctx, 1566, EcuConnection.describeError(ctx, e, link.opened));
                    } else {
                        message = "Disconnected: " + EcuConnection.describeError(null, e, link.opened);
                    }
                    // The message goes to the connection's handler as a PendingCallRunnable of
                    // kind 1, not shown from this thread.
                    link.handler.post(new PendingCallRunnable(link, message, 1));
                }
            }
        } finally {
            // Drops and the final logger and output updates happen only for links that got through
            // the handshake phase into streaming.
            if (link.sessionLinked) {
                EcuConnection.drops++;
                link.updateLogger(true);
                link.updateOutputs(true);
                Utils.logAppendIntText(new StringBuilder("link ended \u00b7 attempts ").append(EcuConnection.connectAttempts)
                        .append(" \u00b7 drops "), EcuConnection.drops, " this session", "LINK");
            }
            // Both flags are cleared on every exit, so the watchdog and other readers see the link
            // as down.
            link.streaming = false;
            link.running = false;
            // Only the connection that is still current clears the static reference and resets
            // TuneUtil. An older link that ends after a newer one has started leaves the newer
            // one's state alone.
            if (EcuConnection.current == link) {
                EcuConnection.current = null;
                TuneUtil.reset();
            }
            // Errors while closing are ignored so the state change and onLinkDown below always
            // run.
            try {
                DataStream transport = link.transport;
                if (transport != null) {
                    transport.close();
                }
            } catch (Throwable ignored) {
            }
            link.setState("disconnected");
            // Runs last, after the transport is closed and the state is set to disconnected.
            LinkMonitor.instance.onLinkDown();
        }
    }

    @Override
    public void run() {
        switch (kind) {
            // Upload a track to the online library, then report the result on the UI thread.
            case 0: {
                // The target is a BackgroundTask7 whose target is the lap timer screen and whose
                // arg is the track to upload.
                BackgroundTask7 h = (BackgroundTask7) target;
                LapTimerActivity la = (LapTimerActivity) h.target;
                Track t = (Track) h.arg;

                // err stays empty on success. The UI-thread task below receives it either way.
                String err = "";
                try {
                    JSONObject body = new JSONObject();
                    body.put("track", t.toJson());

                    // The body is a JSON object with a single "track" member, encoded as UTF-8 and
                    // posted to /v1/tracks.
                    ServiceResponse resp = SyncUtil.request(la, "POST", "/v1/tracks", "application/json",
                            body.toString().getBytes("UTF-8"));
                    // Any status other than 200 takes its message from the response. On 200 the
                    // reply is parsed as JSON, its "id" (empty if absent) becomes the track's
                    // listId, and the track is saved locally.
                    if (resp.code != 200) {
                        err = resp.getErrorMessage();
                    } else {
                        JSONObject js = new JSONObject(new String((byte[]) resp.payload, "UTF-8"));
                        t.listId = js.optString("id", "");
                        LapStorage.saveTrack(la, t);
                    }
                } catch (Throwable e) {
                    // Network, encoding or parse failures all become the same fixed localized
                    // message, replacing any earlier error text.
                    err = TuneUtil.getStringOrFallback(la, 2052);
                }

                final String fErr = err;
                // The result goes back on the UI thread as a BackgroundTask7 of kind 6 that
                // carries this task and the error text.
                la.runOnUiThread(new BackgroundTask7(6, this, fErr));
                break;
            }
            // Delete a session's lap file.
            case 1:
                // The session file is found by the session's title.
                LapStorage.deleteSession(((LapSessionClickListener) target).activity, ((LapSessionClickListener) target).session.title);
                break;
            // Link watchdog: once a second, checks for a stalled or ended connection and schedules the next attempt.
            case 2: {
                // While the link is suspended the watchdog does nothing but re-check once a
                // second.
                boolean paused = EcuLinkManager.linkSuspended;
                EcuLinkManager w = (EcuLinkManager) target;

                if (paused) {
                    w.handler.postDelayed(this, 1000L);
                } else {
                    // ui is true when the activity behind the status sink is resumed. The
                    // stale-link and stalled-connect checks and the adapter-picker prompt need it.
                    boolean ui = w.statusSink.activity.resumed;
                    // The checks run only when no TuneController2 session is active and either the
                    // UI is resumed or, in the background, the setup screen is not resumed and the
                    // install status is not 2. Otherwise the watchdog comes back every 2 s.
                    if (!TuneController2.isActive()
                            && (ui || !SetupActivity.isResumed && InstallIds.getStatus(w.dashActivity) != 2)) {
                        long now = SystemClock.elapsedRealtime();

                        if (EcuConnection.isLinkUp() && ui) {
                            boolean haveFrame = w.linkState.frameSeen;
                            // Before the first frame the watchdog measures from the last status,
                            // with a 10 s limit; after it, from the last frame, with 2.5 s. A
                            // timestamp of 0 skips the check. Example: last frame at 1000 ms, now
                            // 3600 ms, 2600 > 2500, so the link is reset.
                            long lastActivity = haveFrame ? w.linkState.lastFrameMillis : w.linkState.lastStatusMillis;
                            long limit = haveFrame ? 2500L : 10000L;
                            if (lastActivity > 0L && now - lastActivity > limit) {
                                // Connected but no data is flowing — tear down and reconnect.
                                DiagnosticLog.log("LINK", "stale link (" + (now - lastActivity)
                                        + "ms, haveFrame=" + w.linkState.frameSeen
                                        + ") — forcing reconnect");
                                // A link that never delivered a frame also raises noDataCycles and
                                // reports a handshake failure before the reset.
                                if (!w.linkState.frameSeen) {
                                    w.noDataCycles++;
                                    EcuLinkManager.reportNoDataDiagnostic(w);
                                    w.linkHelper.onHandshakeFailed("no first frame");
                                }
                                w.resetLinkState();
                            }
                        }

                        // With the link down, the watchdog first looks for a stalled attempt, then
                        // handles one that has ended, then decides whether to start a new one, all
                        // in the same tick.
                        if (!EcuConnection.isLinkUp()) {
                            if (ui && w.linkState.connection != null && EcuConnection.current != null) {
                                long overdue = w.linkState.lastStatusMillis;
                                if (overdue > 0L) {
                                    EcuConnection active = EcuConnection.current;
                                    // An attempt still handshaking gets 16 s from its last status
                                    // update. Any other attempt gets 10 s.
                                    long limit = (active != null && active.handshaking) ? 16000L : 10000L;
                                    if (now - overdue > limit) {
                                        // The attempt has overrun its time — tear it down and start a fresh one.
                                        DiagnosticLog.log("LINK", "connect stalled " + (now
                                                - w.linkState.lastStatusMillis)
                                                + "ms — tearing down to retry");
                                        w.linkHelper.onHandshakeFailed("connect stalled");
                                        w.resetLinkState();
                                    }
                                }
                            }
                            // An attempt is recorded but there is no current connection, so it has
                            // ended. Its flags are copied into linkState before the reference is
                            // dropped.
                            if (w.linkState.connection != null && EcuConnection.current == null) {
                                // The attempt ended.
                                w.linkState.loggingEnabled = w.linkState.connection.opened;
                                w.linkState.pendingRelink = w.linkState.connection.relinkPending;
                                boolean noData = w.linkState.connection.sessionLinked
                                        && !w.linkState.frameSeen;
                                // An attempt that never got past the handshake counts as a
                                // handshake failure. One that did but saw no frame counts as a
                                // no-data cycle.
                                if (!w.linkState.connection.sessionLinked) {
                                    w.linkHelper.onHandshakeFailed("handshake ended");
                                } else if (noData) {
                                    w.noDataCycles++;
                                    EcuLinkManager.reportNoDataDiagnostic(w);
                                    w.linkHelper.onHandshakeFailed("no first frame");
                                }
                                // Failed attempts push linkStartTime out by retryDelay for the
                                // raised linkAttempts count, with false when the adapter never
                                // opened and true for link failures. An attempt that linked and
                                // delivered frames sets no new start time, so a new attempt may
                                // start in this same tick.
                                if (!w.linkState.connection.opened) {
                                    w.linkStartTime = EcuLinkManager.retryDelay(++w.linkAttempts, false) + now;
                                    // The delay is shown in whole seconds; the integer division
                                    // drops the remainder.
                                    DiagnosticLog.log("LINK", "adapter didn't open (" + w.linkAttempts
                                            + " in a row) — next try in " + (w.linkStartTime - now) / 1000L + " s");
                                } else if (!w.linkState.connection.sessionLinked || noData) {
                                    w.linkStartTime = EcuLinkManager.retryDelay(++w.linkAttempts, true) + now;
                                }
                                w.linkState.connection = null;
                            }
                            // A new attempt starts only when none is recorded, the backoff time
                            // has passed and no USB path is saved.
                            if (w.linkState.connection == null && now >= w.linkStartTime
                                    && !w.isUsbPathSaved()) {
                                // With a saved adapter type the watchdog reconnects to it.
                                // Otherwise the picker is offered at most once, because
                                // pickerPrompted is static, and only while the UI is resumed and
                                // the menu panel is hidden.
                                if (DashPrefs.getDashType(w.dashActivity) != null) {
                                    // Watchdog re-arms the saved adapter.
                                    w.setStatus("watchdog: the saved "
                                            + DashPrefs.getDashType(w.dashActivity) + " adapter");
                                    EcuLinkManager.connectOnResume(w);
                                } else if (ui && !EcuLinkManager.pickerPrompted
                                        && !w.statusSink.activity.menu.isPanelVisible()) {
                                    // No saved transport → can't auto-open. Prompt once.
                                    EcuLinkManager.pickerPrompted = true;
                                    DiagnosticLog.log("LINK", "no saved transport — prompting adapter pick (watchdog)");
                                    w.statusSink.openTable(TuneUtil.getStringOrFallback(w.dashActivity, 686), false);
                                    w.statusSink.activity.pickDevice();
                                }
                            }
                        }

                        // Rescheduled every second while the checks are allowed to run.
                        w.handler.postDelayed(this, 1000L);
                    } else {
                        w.handler.postDelayed(this, 2000L);
                    }
                }
                break;
            }
            // Rebuild the log channels screen.
            case 3:
                ((LogChannelsActivity) target).recreate();
                break;
            // Coasts the trace view after a fling until the scroll slows below a threshold.
            case 4: {
                // The target is the trace view; the fling state lives in its fields and is set
                // outside this task.
                TraceGraphView t = (TraceGraphView) target;

                // Zero velocity means no fling. The task then stops without posting itself again.
                if (t.flingVelocity != 0.0f) {
                    long now = AnimationUtils.currentAnimationTimeMillis();

                    float dt;
                    // dt is the time since the last tick in seconds, limited to the range 0 to
                    // 0.05, so a long gap moves the view by at most 50 ms of travel. Example:
                    // ticks 16 ms apart give dt = 0.016 and a shift of velocity × 0.016.
                    dt = Math.max(0.0f, Math.min(0.05f, (now - t.flingStartTime) / 1000.0f));
                    t.flingStartTime = now;

                    float shift = t.flingVelocity * dt;
                    // The shifted window is clamped by maxSpan. If clamping leaves it where it
                    // was, moved is false.
                    float[] pair = LocationState.clampPair(t.viewMin + shift, t.viewMax + shift, t.maxSpan);
                    boolean moved = pair[0] != t.viewMin || pair[1] != t.viewMax;
                    t.viewMin = pair[0];
                    t.viewMax = pair[1];
                    t.invalidate();

                    // The velocity decays by e^(−3.5·dt). For a 16 ms tick that multiplies it by
                    // about 0.945.
                    t.flingVelocity *= (float) Math.exp(-3.5f * dt);

                    // A tick with dt>0 and no move stops the fling; dt==0 is only a re-check.
                    float plotW = (float) t.getWidth() - t.dp(12.0f);
                    // The on-screen speed is velocity × plotW / span in pixels per second, and the
                    // fling stops below dp(20). Example: plotW 1000 px, span 10 units, velocity
                    // 0.1 units/s gives 10 px/s, which stops it at a density where dp(20) is 20
                    // px.
                    if ((dt > 0.0f && !moved) || plotW <= 0.0f || Math.abs(t.flingVelocity) * plotW
                            / Math.max(1.0e-6f, t.viewMax - t.viewMin) < t.dp(20.0f)) {
                        t.flingVelocity = 0.0f;
                    } else {
                        t.postOnAnimation(this);
                    }
                }
                break;
            }
            // Log viewer: open Dyno Lab for a session.
            case 5: {
                // The target is the log list's item listener, which holds the screen and the
                // chosen entry.
                Context ctx = ((LogItemClickListener) target).activity;
                Intent dyno = new Intent(ctx, DynoActivity.class);
                // Dyno Lab gets the log's source name under "log" and a formatted session name
                // under "name".
                dyno.putExtra("log", LogFile.sourceName(((LogItemClickListener) target).entry));

                String[][] strArr = LogViewerActivity.columnAliases;
                dyno.putExtra("name", DashForgeUtils.formatSessionName(((LogItemClickListener) target).entry.name));
                ctx.startActivity(dyno);
                break;
            }
            // Log viewer: after a delete — act only if the screen is still alive.
            case 6: {
                // The target is a BackgroundTask7 whose arg carries the dialog listener and its
                // log viewer screen.
                LogEntryDialogListener listener = (LogEntryDialogListener) ((BackgroundTask7) target).arg;
                LogViewerActivity v = listener.activity;
                // A destroyed or finishing screen is left alone: no toast and no reload.
                if (!v.destroyed && !v.isFinishing()) {
                    Toast.makeText(listener.activity,
                            TuneUtil.getStringOrFallback(listener.activity, 1778), Toast.LENGTH_SHORT).show();

                    // The cached list is cleared and reloadCount raised before showLogList redraws
                    // the list.
                    listener.activity.logFiles = null;

                    listener.activity.reloadCount++;

                    listener.activity.showLogList();
                }
                break;
            }
            // Once a second while the badge is wanted: keep it attached on top and blink it,
            // or hide it when the option is off.
            case 7: {
                // The target is the badge state. label, pending and visible persist between ticks.
                FloatingBadge b = (FloatingBadge) target;
                Activity a = b.activity;
                // When the badge is no longer wanted the loop ends here without posting itself
                // again.
                if (!b.visible) return;
                View contentView;
                // The badge is shown only while the link is active and the content view is a
                // FrameLayout. Otherwise an existing label is hidden and the loop keeps ticking.
                if (EcuLink.getInstance().linkActive
                        && (contentView = a.findViewById(android.R.id.content)) instanceof FrameLayout) {
                    // An existing label in a different parent is moved into the current content
                    // view, and insets are requested again.
                    if (b.label != null) {
                        if (b.label.getParent() != contentView) {
                            // Badge ended up in a different parent; move it over.
                            if (b.label.getParent() instanceof ViewGroup) {
                                ((ViewGroup) b.label.getParent()).removeView(b.label);
                            }
                            ((FrameLayout) contentView).addView(b.label, b.buildLayoutParams());
                            b.label.requestApplyInsets();
                        }
                    } else {
                        // The label is created once, on the first tick that finds the link active,
                        // and then reused.
                        b.label = new TextView(a);
                        b.label.setText(TuneUtil.getStringOrFallback(a, 2058));
                        b.label.setTextSize(12f);
                        b.label.setTypeface(Typeface.DEFAULT_BOLD);
                        b.label.setTextColor(Color.WHITE);
                        int hPad = TuneUtil.dpToPixels(
                                a.getResources(), 8f);
                        int vPad = TuneUtil.dpToPixels(
                                a.getResources(), 4f);
                        b.label.setPadding(hPad, vPad, hPad, vPad);
                        GradientDrawable bg = new GradientDrawable();
                        bg.setColor(0xCCC62828); // red-ish, slightly translucent
                        bg.setCornerRadius(TuneUtil.dpToPixels(
                                a.getResources(), 10f));
                        b.label.setBackground(bg);
                        b.label.setClickable(false);
                        b.label.setFocusable(false);
                        b.label.setContentDescription(
                                TuneUtil.getStringOrFallback(a, 2059));
                        ((FrameLayout) contentView).addView(b.label, b.buildLayoutParams());
                        // On dash and nav screens the insets listener is built with false, on all
                        // other screens with true.
                        boolean hudScreen = a instanceof DashActivity || a instanceof NavActivity;
                        final View anchor = b.label;
                        MultiCallback onInsets = new MultiCallback(23, b);
                        // The insets listener is installed only on API level 30 or above.
                        if (Build.VERSION.SDK_INT >= 30) {
                            anchor.setOnApplyWindowInsetsListener(new InsetsListener2(!hudScreen, onInsets));
                            anchor.requestApplyInsets();
                        }
                    }
                    // The tick that makes the label visible sets pending to true, so it starts
                    // fully opaque. Later ticks alternate pending.
                    if (b.label.getVisibility() != View.VISIBLE) {
                        b.label.setVisibility(View.VISIBLE);
                        b.pending = true;
                    } else {
                        // Alternate each tick so the badge blinks.
                        b.pending = !b.pending;
                    }
                    float alpha = 1f;
                    // On dim ticks alpha is 0.25, unless the system animator duration scale is 0;
                    // then the badge stays opaque and does not blink. If the setting can't be
                    // read, the tick is dimmed.
                    if (!b.pending) {
                        try {
                            if (Settings.Global.getFloat(a.getContentResolver(),
                                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f) {
                                alpha = 0.25f;
                            }
                        } catch (Throwable e) {
                            alpha = 0.25f;
                        }
                    }
                    b.label.setAlpha(alpha);
                    // Keep on top of siblings added since an earlier tick.
                    ViewGroup contentParent = (ViewGroup) b.label.getParent();
                    View lastChild = contentParent.getChildAt(contentParent.getChildCount() - 1);
                    if (lastChild != b.label) {
                        b.label.bringToFront();
                    }
                } else {
                    if (b.label != null) b.label.setVisibility(View.GONE);
                }
                // Reposted every second whether the badge was shown or hidden, until visible turns
                // false.
                b.handler.postDelayed(this, 1000);
                return;
            }
            // Rebuilds the experimental menu level.
            case 8:
                ((MenuBuilder) target).session.rebuildLevel("experimental features");
                break;
            // Kinds 9 and 10 do the same thing: they forward a tap to the host's session.
            case 9:
                ((MenuActionTask) target).host.session.onRowTapped();
                break;
            case 10:
                ((MenuActionTask) target).host.session.onRowTapped();
                break;
            // Open Auto Tune once the experimental-features confirmation passes.
            case 11: {
                // The target is the kind 12 task, whose own target is the MenuActionTask with the
                // host that launches Auto Tune.
                MenuActionTask action = (MenuActionTask) ((BackgroundTask5) target).target;
                action.host.session.launchActivity(new Intent(action.host.activity, AutoTuneActivity.class));
                break;
            }
            // Auto Tune entry: ask for the experimental-features confirmation first.
            case 12:
                DashActivity ar = ((MenuActionTask) target).host.session.activity;

                // The continuation is a kind 11 task that wraps this task, so kind 11 can reach
                // the same MenuActionTask once the unlock passes.
                AtomicHelper.requireExperimentalUnlock(ar, TuneUtil.getStringOrFallback(ar, 1324), TuneUtil.getStringOrFallback(ar, 1325), new BackgroundTask5(11, this));
                break;
            // Open the activity chosen from the menu.
            case 13:
                ((MenuBuilder)((TaskRunnable) target).owner).session.launchActivity(
                        new Intent(((MenuBuilder)((TaskRunnable) target).owner).activity,
                                (Class<?>)((TaskRunnable) target).arg));
                break;
            // Allow high-RPM swaps from now on and refresh the menu.
            case 14: {
                // The target is a dialog listener whose target is the high-RPM swap runnable that
                // holds the host.
                HighRpmSwapRunnable hr = (HighRpmSwapRunnable)((DialogClickListener2) target).target;

                // The flag is written to the "dashforge" preferences with apply, so the write
                // finishes asynchronously.
                hr.host.activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("allowHighRpmSwap", true).apply();

                DashActivity ac = hr.host.activity;
                Utils.showToast(ac, 2215, ac, 0);

                // The row tap is replayed so the menu reflects the new setting.
                hr.host.session.onRowTapped();

                break;
            }
            // Run the ECU link on this thread until it ends.
            case 15:
                // Blocks this thread until the link ends.
                linkLoop();
                break;
            // Import a base tune, fetching it first unless the linked ECU already matches.
            case 16: {
                // The holder's six slots carry, in order: activity, tune, base version, tune file
                // path, base record and the completion runnable.
                TaskRunner3 h = (TaskRunner3) target;
                Activity la = (Activity) h.first;
                SettingsProfile tune = (SettingsProfile) h.second;
                String baseVer = (String) h.third;
                String msqPath = (String) h.fourth;
                ParsedRecord base = (ParsedRecord) h.fifth;
                Runnable done = (Runnable) h.sixth;
                // The fetch is skipped only when a link is up and the displayed signature, with
                // its bracket stripped, equals the base version exactly.
                if (EcuConnection.isLinkUp() && TuneUtil.stripBracket(TuneUtil.getSignatureForDisplay(la)).equals(baseVer)) {
                    // Already on the right firmware — skip the fetch, just import.
                    ProgressDialog dlg = new ProgressDialog(la);
                    dlg.setTitle(TuneUtil.formatText(la, 1474, msqPath));
                    dlg.setCancelable(false);
                    dlg.setMessage(TuneUtil.getStringOrFallback(la, 1475));
                    dlg.show();
                    // The panel carries the dialog, activity, tune, expected version, path, base
                    // record and completion runnable on to the upload.
                    TuneStatusPanel panel = new TuneStatusPanel(0);
                    panel.host = dlg;
                    panel.root = la;
                    panel.container = tune;
                    panel.expectedId = baseVer;
                    panel.rows = msqPath;
                    panel.ignoredViews = base;
                    panel.toast = done;
                    // The import goes through TuneTransfer under the label "import base", and the
                    // panel holds the dialog and the rest of the state.
                    TuneTransfer.upload(la, "import base", false, null, panel);
                } else {
                    // Fetch the matching base map first.
                    ProgressDialog dlg = new ProgressDialog(la);
                    dlg.setTitle(TuneUtil.formatText(la, 1474, msqPath));
                    dlg.setCancelable(false);
                    dlg.setMessage(TuneUtil.getStringOrFallback(la, 1478));
                    dlg.show();
                    // The fetch runs on a new thread named "msq-base". It gets the application
                    // context and a main-looper handler along with the activity and the dialog.
                    Context app = la.getApplicationContext();
                    Handler handler = new Handler(Looper.getMainLooper());
                    new Thread(new AutoTuneTask(app, baseVer, base, handler, la, dlg, tune, msqPath, done), "msq-base").start();
                }
                break;
            }
            // While a source is set, send once a second.
            case 17: {
                RelayController ctl = (RelayController) target;

                // The loop ends once source is null. Nothing is sent and nothing is posted again.
                if (ctl.source != null) {
                    ctl.sendNavPacket();

                    ctl.handler.postDelayed(this, 1000);
                }
                break;
            }
            case 18:
                ((VoiceGuidance) target).unmuteRadio();
                break;
            // Turn on advanced output-test mode and rebuild the outputs.
            case 19:
                OutputTestActivity act = ((OutputTestClickListener) target).activity;
                // The advanced flag is saved in the "dashforge" preferences before the views are
                // rebuilt, so buildOutputViews runs after the change.
                act.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("outTestAdvanced", true).apply();
                act.showToast(TuneUtil.getStringOrFallback(act, 2681));
                act.buildOutputViews();
                break;
            // Once a second: re-check the link; report it as linked after 2 s of OK results.
            case 20: {
                LinkStatusPresenter hb = (LinkStatusPresenter) target;
                // Clearing scheduled ends the loop at the next tick.
                if (!hb.scheduled) return;
                TimedFlag state = hb.linkResult;
                CarVerificationStatus status = LinkStatusPresenter.checkLink(hb.activity, hb.database);
                // Only failures are stored in linkState, so it keeps the most recent failure even
                // after checks pass again.
                if (status != CarVerificationStatus.OK) hb.linkState = status;
                boolean wantLinked = status == CarVerificationStatus.OK;
                long nowMs = SystemClock.elapsedRealtime();
                boolean wasLinked = state.enabled;
                if (wantLinked) {
                    // timestampMillis marks when the current run of OK results began; −1 means
                    // there is no run. Example: OK at 0, 1000 and 2000 ms gives 2000 ≥ 2000, so
                    // the link is reported as linked; a single failure resets the run.
                    if (state.timestampMillis < 0) state.timestampMillis = nowMs;
                    if (!wasLinked && nowMs - state.timestampMillis >= 2000) {
                        state.enabled = true;
                    }
                } else {
                    state.timestampMillis = -1L;
                    state.enabled = false;
                }
                boolean changed = state.enabled != wasLinked;
                hb.showStatus();
                // The listener hears only changes: 1 on becoming linked, 0 on losing it.
                if (changed) hb.link.onValue(state.enabled ? 1 : 0);
                hb.handler.postDelayed(this, 1000);
                return;
            }
            // Retry the page read with one more attempt counted.
            case 21: {
                PageRetry r = (PageRetry) target;
                // Repeats the page read with the same page, address, buffer and offset, and one
                // more attempt counted.
                MemoryBlockReader.readChunks(r.pageNumber, r.address, r.buffer, r.offset,
                        r.attempts + 1, r.listener);
                break;
            }
            // Retry the chunk read with one more attempt counted.
            case 22: {
                ChunkDownloader r = (ChunkDownloader) target;
                // Repeats the chunk read with the same arguments and the retry count raised by
                // one.
                BlockReader.readChunk(r.database, r.pageIds, r.startIndex, r.endIndex, r.chunkSize,
                        r.buffer, r.offset, r.retries + 1, r.cache, r.chunks, r.source,
                        r.chunkCallback, r.resultCallback);
                break;
            }
            // Redraws the performance screen every 90 ms.
            case 23: {
                PerfActivity pa = (PerfActivity) target;
                String[] keys = PerfActivity.SAVE_KEYS;
                // The unit choice comes from the "perf.speed" setting and picks the units for
                // every speed shown below.
                boolean metric = UnitConverter.isMetric(pa, "perf.speed");
                boolean imperial = !metric;

                // The gauge gets the current and peak G values. It is marked live only when a
                // forward axis is known.
                if (pa.sensorsAvailable && pa.gaugeView != null) {
                    PerfTracker st = pa.state;

                    double fwd = st.forwardG;
                    double lat = st.lateralG;
                    double total = st.totalG;
                    double peakF = st.maxForwardG;
                    double peakB = st.maxBrakeG;
                    double peakL = st.maxLateralG;
                    boolean axesOk = (st.forwardAxis != null);
                    GaugeView gv = pa.gaugeView;

                    gv.accelY = fwd;
                    gv.accelX = lat;
                    gv.rpmLevel = total;
                    gv.accelYAux = peakF;
                    gv.auxY = peakB;
                    gv.auxX = peakL;
                    gv.live = axesOk;
                    gv.invalidate();
                }

                if (pa.sensorsAvailable) {
                    PerfTracker st = pa.state;
                    float[] grav = st.gravity;
                    TextView label = pa.headlineView;

                    // The headline shows a fixed message while gravity is unknown, only total G
                    // when no forward axis is set, and all forward, lateral and peak values
                    // otherwise.
                    if (grav != null) {
                        if (st.forwardAxis == null) {
                            label.setText(TuneUtil.formatText(pa, 1969, st.totalG));
                        } else {
                            label.setText(TuneUtil.formatText(pa, 1970, st.forwardG, pa.state.lateralG, pa.state.maxForwardG, pa.state.maxBrakeG, pa.state.maxLateralG));
                        }
                    } else {
                        label.setText(TuneUtil.getStringOrFallback(pa, 1968));
                    }
                } else {
                    TextView label = pa.headlineView;
                    label.setText("");
                }

                // accelMagnitude is converted as a speed in m/s: 0.44704 m/s per mph and 0.2777…
                // m/s per km/h. Example: 26.8224 gives "60 mph".
                double mlAccel = pa.state.accelMagnitude;
                // Speed line — labelled so it can't be mistaken for acceleration (m/s²).
                String spdStr = !metric
                        ? String.format(Locale.US, "%.0f mph", mlAccel / 0.44704)
                        : String.format(Locale.US, "%.0f km/h", mlAccel / 0.2777777777777778);

                String gpsStr;
                // The GPS line is chosen in order: blocked, not locating, unavailable, no fix
                // count yet, and only then a rate.
                if (pa.gpsBlocked) {
                    gpsStr = TuneUtil.getStringOrFallback(pa, 1971);
                } else {
                    if (!pa.locating) {
                        gpsStr = TuneUtil.getStringOrFallback(pa, 1972);
                    } else {
                        if (pa.gpsUnavailable) {
                            gpsStr = TuneUtil.getStringOrFallback(pa, 1974);
                        } else {
                            if (pa.startTime == 0L) {
                                gpsStr = TuneUtil.getStringOrFallback(pa, 1973);
                            } else {
                                // startTime is used as the fix count, and the window runs from the
                                // first to the last fix, at least 0.001 s. Example: 11 fixes over
                                // 2000 ms give (11 − 1) / 2.0 = 5.0 Hz. One fix gives 0.
                                double windowSec = Math.max(0.001, (pa.lastFixTime - pa.firstFixTime) / 1000.0);

                                long count = pa.startTime;
                                double rate;

                                rate = ((count > 1) ? ((count - 1) / windowSec) : 0.0);
                                // A NaN altitude shows as "?" in the "±…m" part of the line.
                                String altStr = Double.isNaN(pa.lastAltitude)
                                        ? "?"
                                        : String.format(Locale.US, "%.0f", pa.lastAltitude);

                                gpsStr = String.format(Locale.US, "GPS %.1f Hz  ±%sm", rate, altStr);
                            }
                        }
                    }
                }
                // Status badge shown beside the speed.
                int badgeRes = pa.state.autoAlign ? 1975 : (mlAccel < 0.5 ? 1976 : 1977);
                TextView tView = pa.statusView;
                String speedLineG = spdStr + "   "
                        + TuneUtil.getStringOrFallback(pa, badgeRes) + "\n" + gpsStr;
                tView.setText(speedLineG);
                // The line is green while autoAlign is on and grey otherwise.
                tView.setTextColor(pa.state.autoAlign ? 0xFF54D081 : 0xFFB0B6BE);

                // Cheap "anything changed?" key so the detail text is only rebuilt when needed.
                long unitKey = metric ? 2L : 1L;
                // The key starts at 2 for metric and 1 for imperial, so switching units forces a
                // rebuild even when no value changed.
                long key = unitKey;
                for (Sample t : pa.state.targets) {
                    key = PerfActivity.combineHash(t.resultTime, key);
                    key = PerfActivity.combineHash(t.trap, key);
                    key = PerfActivity.combineHash(t.brakeDistance, key);
                    key = PerfActivity.combineHash(t.peak, key);
                }
                // Fold the run list's size and first entry's timestamp into the key.
                ArrayList<LapRecord> histList = PerfTracker.recentRuns;
                // Only the list size and the first run's timestamp go into the key, so the rebuild
                // is triggered by runs being added or cleared.
                key = key * 31L + histList.size();
                if (!histList.isEmpty()) {
                    key = key * 31L + histList.get(0).timestampMs;
                }
                // Peak G values go in too.
                key = PerfActivity.combineHash(PerfTracker.peakForwardG, key);
                key = PerfActivity.combineHash(PerfTracker.peakBrakeG, key);
                key = PerfActivity.combineHash(PerfTracker.peakLateralG, key);
                // The text is rebuilt when the key changed or paused is still false. paused is set
                // right after, so the first tick always builds.
                if (key != pa.lastTimestamp || !pa.paused) {
                    pa.lastTimestamp = key;

                    pa.paused = true;
                    StringBuilder sb = new StringBuilder();
                    sb.append(TuneUtil.getStringOrFallback(pa, 1978));
                    for (Sample t : pa.state.targets) {
                        // Readings are grouped under three headings: kinds 0 and 1, then kind 2,
                        // then kind 3. Targets of any other kind are not listed.
                        if (t.kind == 0 || t.kind == 1) {
                            sb.append(pa.formatReading(t, imperial));
                            sb.append("\n");
                        }
                    }
                    sb.append(TuneUtil.getStringOrFallback(pa, 1979));
                    for (Sample t : pa.state.targets) {
                        if (t.kind == 2) { sb.append(pa.formatReading(t, imperial)); sb.append("\n"); }
                    }
                    sb.append(TuneUtil.getStringOrFallback(pa, 1980));
                    for (Sample t : pa.state.targets) {
                        if (t.kind == 3) { sb.append(pa.formatReading(t, imperial)); sb.append("\n"); }
                    }
                    pa.readingText.setText(sb.toString());
                    StringBuilder rpt = new StringBuilder();
                    rpt.append(TuneUtil.formatText(pa, 1981, PerfTracker.peakForwardG, PerfTracker.peakBrakeG, PerfTracker.peakLateralG));
                    ArrayList<LapRecord> list = PerfTracker.recentRuns;
                    if (list.isEmpty()) {
                        rpt.append(TuneUtil.getStringOrFallback(pa, 1982));
                    } else {
                        DateFormat dateFormat = pa.timeFormat;
                        // The time zone is reset on every rebuild so run times follow the current
                        // device zone.
                        dateFormat.setTimeZone(TimeZone.getDefault());
                        // Show at most 30 runs.
                        int cap = Math.min(list.size(), 30);
                        for (int i = 0; i < cap; i++) {
                            LapRecord r = list.get(i);
                            long ts = r.timestampMs; int type = r.type; double speed = r.speed;
                            String label = r.label;
                            rpt.append(dateFormat.format(new Date(ts)));
                            rpt.append("  ");
                            String line;
                            if (type == 3) {
                                // Labels are left-aligned and padded to 11 characters so the
                                // values line up. Type 3 runs show an altitude instead of a time.
                                line = String.format(Locale.US, "%-11s %s", label,
                                        PerfActivity.formatAltitude(r.altitude, imperial));
                            } else {
                                Locale fmtLoc = Locale.US;
                                String timeStr = String.format(fmtLoc, "%.2f s", r.seconds);
                                // Times have two decimals. Type 1 runs also get " @ speed" in the
                                // chosen units when the speed is known.
                                if (type == 1
                                        && !Double.isNaN(speed)) {
                                    timeStr = Utils.newBuilderPair(timeStr, " @ ")
                                            .append(!metric
                                                    ? String.format(fmtLoc, "%.0f mph",
                                                            speed / 0.44704)
                                                    : String.format(fmtLoc, "%.0f km/h",
                                                            speed / 0.2777777777777778)).toString();
                                }
                                line = String.format(Locale.US, "%-11s %s",
                                        label, timeStr);
                            }
                            rpt.append(line);
                            rpt.append("\n");
                        }
                        // Runs beyond the first 30 are summed up as a count, for example 42 runs
                        // gives 12.
                        if (list.size() > cap) {
                            rpt.append(TuneUtil.formatText(pa, 1983, list.size() - cap));
                        }
                    }
                    pa.summaryText.setText(rpt.toString());
                }

                // Reposted every 90 ms; nothing in this branch stops it.
                pa.handler.postDelayed(this, 90);
                break;
            }
            // Reset every target's stored value on this device.
            case 24:
                // The target is the performance screen's click listener, which holds the screen
                // and its tracker.
                PerfActivity ta = ((PerfClickListener) target).activity;

                PerfTracker st = ta.state;
                for (Sample t : st.targets) {
                    // Each peak becomes NaN both in memory and in the stored preference under the
                    // target's name.
                    t.peak = Double.NaN;
                    DashPrefs.setPerf(st.context, t.name, Double.NaN);
                }
                ta.showToast(TuneUtil.getStringOrFallback(ta, 1952));
                break;
            // Wipe the in-memory run history and every peak G value.
            case 25:
                // The history and the peaks are static and kept only in memory, so this reset
                // touches no stored preferences.
                PerfTracker.recentRuns.clear();

                PerfTracker.peakLateralG = 0;
                PerfTracker.peakBrakeG = 0;
                PerfTracker.peakForwardG = 0;

                PerfClickListener pc = (PerfClickListener) target;
                pc.activity.showToast(TuneUtil.getStringOrFallback(pc.activity, 1956));
                break;
            // Billing connection finished: run the callbacks queued for this outcome.
            case 26: {
                // connecting is cleared first, so a callback below can start a new connection.
                BillingHelper.connecting = false;
                ApiResponse result = (ApiResponse) target;
                // A mapped code of 0 means success. errorState takes the code either way;
                // lastErrorCode only on failure.
                int code = BillingHelper.mapResultCode(result);
                boolean ok = (code == 0);
                BillingHelper.errorState = code;
                // Only the queue that matches the outcome is copied and run. The other queue is
                // cleared without running.
                ArrayList<Runnable> queue =
                        new ArrayList<>(ok ? BillingHelper.pendingSuccess : BillingHelper.pendingFailure);
                // Drain both queues up-front so callbacks that register again land in a fresh list.
                BillingHelper.pendingSuccess.clear();
                BillingHelper.pendingFailure.clear();
                if (!ok) {
                    BillingHelper.lastErrorCode = code;
                    DiagnosticLog.log("BILLING", "Play billing: not connected ("
                            + BillingHelper.describeResult(result) + ")");
                }
                // Each callback runs in its own try, so one failure is logged and the rest still
                // run.
                for (Runnable r : queue) {
                    try {
                        r.run();
                    } catch (Throwable t) {
                        Utils.logWithError("Play billing: ", "BILLING", t);
                    }
                }
                return;
            }
            case 27:
                acknowledgePurchase();
                return;
            case 28:
                showInAppMessages();
                return;
            // Retry the purchase restore with the attempt count raised.
            default: {
                // The target holds the restore mode, retry count, context and SKU filter, and the
                // restore is called again with the count raised by one.
                OwnedPurchaseHandler r = (OwnedPurchaseHandler) target;
                PlayBilling.restore(r.mode, r.retryCount + 1, r.context, r.skuFilter);
                return;
            }
        }
    }

    /**
     * Acknowledges the purchase held by the target with Play billing.
     */
    private void acknowledgePurchase() {
        // The target is a BackgroundTask7 whose target is the Purchase to acknowledge.
        BackgroundTask7 holder = (BackgroundTask7) target;
        // Any failure is only logged.
        try {
            String token = ((Purchase) holder.target).purchaseToken;
            // A missing token is rejected before any billing call, and the catch below only logs
            // it.
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            a parameters = new a();
            parameters.a = token;
            // The result comes back through a CallbackHub of kind 1 that holds this task.
            BillingHelper.billingClient.a(parameters, new CallbackHub(1, this));
        } catch (Throwable thrown) {
            // Only the exception's simple class name is logged.
            DiagnosticLog.log("BILLING",
                    "Play billing: not acknowledged (" + thrown.getClass().getSimpleName() + ")");
        }
    }

    /**
     * Asks Play billing to show any pending in-app messages on the track screen.
     */
    private void showInAppMessages() {
        // The target is the track screen's click listener, which holds the screen to show messages
        // on.
        TrackClickListener holder = (TrackClickListener) target;
        TrackActivity activity = holder.activity;
        // A finishing screen gets no billing call.
        if (activity.isFinishing()) {
            return;
        }
        // Any failure is only logged.
        try {
            // The message-type set holds the single value 2.
            HashSet<Integer> messageTypes = new HashSet<>();
            messageTypes.add(2);
            BillingHelper.billingClient.d(activity, new bd(messageTypes),
                    new MultiTask(15));
        } catch (Throwable t) {
            DiagnosticLog.log("BILLING", "Play billing: no in-app messages ("
                    + t.getClass().getSimpleName() + ")");
        }
    }
}
