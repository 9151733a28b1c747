/*
 * Connects the app to the ECU link and routes each callback it receives. When a DashActivity is
 * attached, frames, status and error text go straight to it. With no dashboard, onData runs its
 * own pipeline on plausible frames: fuel-flow tracking, a datalog row, alert and event evaluation,
 * and a HUD packet. HUD-side callbacks go to the listener when one is set. startLink builds an
 * EcuConnection and runs it on a "ms-client" thread, and stopLink takes it down. Callers share one
 * instance from getInstance, so connection, status strings and rpm-plausibility state are common
 * to all of them.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.InstallIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Link state for the whole process; callers obtain it through getInstance so all of them read and
 * write the same fields.
 */
public final class EcuLink implements DataSink, TelemetryListener {
    public Context context;
    public EcuConnection connection;
    public DashActivity dashboard;
    public String ecuSignature;
    public String lastHudStatus;
    public DashHudListener listener;
    public String pageName;
    public boolean pendingRelink;
    public UsbDevice usbDevice;
    /**
     * Main-looper handler passed to each EcuConnection that startLink creates.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While this is null, sendHudFrame only records the warning flag and sends nothing.
     */
    public ReportingService hudSender = null;
    public final LogWriter datalog;
    public final EventTracker engine = new EventTracker();
    /**
     * Set on every onData call; stopLink clears it again.
     */
    public boolean frameSeen = false;
    public long lastFrameMillis = 0;
    public int dropCount = 0;
    public HudReceiver hudReceiver = null;
    public boolean ecuWarning = false;
    public boolean loggingEnabled = true;
    public String lastErrorText = "";
    public String attachedName = null;
    public String linkDetail = null;
    public String connectedStatus = null;
    public boolean linkActive = false;
    public long lastStatusMillis = 0;
    /**
     * lastRpm, lastRpmMillis and implausibleCount hold the state isPlausibleFrame compares each
     * new frame against.
     */
    public double lastRpm = Double.NaN;
    public long lastRpmMillis = 0;
    public int implausibleCount = 0;
    /** The adapter being linked, and how the protocol probe counts this attempt. */
    public String deviceKey;
    public int protocolMode;
    public boolean failureHandled;
    public boolean linkConnected;
    public boolean noResponse;
    /** A setup signature waiting for the dashboard that joins this link. */
    public String pendingSetup;
    public static EcuLink instance = null;

    /**
     * Gives the datalog empty channel, flag, name and unit arrays, an empty directory and a NaN
     * last rpm, so those fields are non-null before any channels are selected.
     */
    public EcuLink() {
        LogWriter logWriter = new LogWriter();
        logWriter.channels = new DataChannel[0];
        logWriter.channelEnabled = new boolean[0];
        logWriter.columnNames = new String[0];
        logWriter.columnUnits = new String[0];
        logWriter.lastRpm = Double.NaN;
        logWriter.logDir = "";
        logWriter.selectedChannels = new ArrayList();
        datalog = logWriter;
    }

    /**
     * Creates the shared instance on first use; the method lock and the inner block both use the
     * class monitor, so concurrent first calls create only one object.
     */
    public static synchronized EcuLink getInstance() {
        EcuLink ecuLink;
        synchronized (EcuLink.class) {
            if (instance == null) {
                instance = new EcuLink();
            }
            ecuLink = instance;
        }
        return ecuLink;
    }

    @Override
    public final void onBlock(byte[] frame) {
    }

    @Override
    public final void onData(byte[] frame, boolean altFormat) {
        this.lastFrameMillis = SystemClock.elapsedRealtime();
        this.frameSeen = true;
        LapTimer2.instance.onEcuFrame(frame, false);
        DashActivity dashActivity = this.dashboard;
        if (dashActivity != null) {
            dashActivity.onData(frame, false);
            return;
        }
        Context context = this.context;
        if (context != null) {
            try {
                if (isPlausibleFrame(frame, false)) {
                    // Link mode 2 skips fuel-flow tracking and the HUD packet; the datalog row and
                    // alert evaluation still run.
                    boolean skipExtras = InstallIds.linkMode(context) == 2;
                    TripFuelTracker tripFuelTracker = TripFuelTracker.getInstance(context);
                    if (!skipExtras) {
                        tripFuelTracker.onFuelFlow(ChannelRegistry2.getValue("fuelflow", frame, false), SystemClock.uptimeMillis());
                    }
                    // speed is only used while it is at most 3 s old
                    double recentSpeed = !Double.isNaN(tripFuelTracker.speed) && SystemClock.uptimeMillis() - tripFuelTracker.speedTime <= 3000L ? tripFuelTracker.speed : Double.NaN;
                    // speedExtra is passed as NaN, so the row's second speed field is always NaN
                    // on this path.
                    writeDatalogRow(frame, false, recentSpeed, Double.NaN);
                    evaluateAlerts(context, TuneUtil.signature, frame, false);
                    if (!skipExtras) {
                        sendHudFrame(frame, false, recentSpeed, this.ecuWarning, tripFuelTracker.recentEconomy(), tripFuelTracker.tripMpg(tripFuelTracker.activeTrip), tripFuelTracker.remainingFuel(), tripFuelTracker.bestRange());
                    }
                }
            } catch (Throwable th) {
                // Any throwable from the pipeline is logged here and goes no further than this
                // callback.
                Utils.logWithError("frame with no dashboard: ", "LINK", th);
            }
        }
    }

    /**
     * Rejects a frame only when the current and previous rpm are both known, the previous one is
     * under 250 ms old, and they differ by more than 6000. Example: last rpm 3000, new 9500 after
     * 100 ms, a jump of 6500, makes the count 1, so the frame is dropped and lastRpm stays 3000.
     * The next frame at 9600, 50 ms later, raises the count to 2, so it is accepted and becomes
     * lastRpm. At most one frame in a row is dropped.
     */
    public final boolean isPlausibleFrame(byte[] frame, boolean altFormat) {
        double rpm = ChannelRegistry2.getValue("rpm", frame, altFormat);
        long now = SystemClock.elapsedRealtime();
        // an rpm jump of more than 6000 within 250 ms is treated as a corrupt frame
        boolean implausible = (Double.isNaN(rpm) || Double.isNaN(this.lastRpm) || this.lastRpmMillis == 0 || now - this.lastRpmMillis >= 250 || Math.abs(rpm - this.lastRpm) <= 6000.0d) ? false : true;
        if (implausible) {
            int count = this.implausibleCount + 1;
            this.implausibleCount = count;
            if (count < 2) {
                DiagnosticLog.log("FRAME", "dropped implausible frame: rpm " + (long) this.lastRpm + "->" + (long) rpm);
                return false;
            }
        }
        // Reached by every accepted frame, so the drop counter starts over after each one that
        // passes.
        this.implausibleCount = 0;
        // A NaN rpm passes but leaves the last known rpm and its time unchanged.
        if (!Double.isNaN(rpm)) {
            this.lastRpm = rpm;
            this.lastRpmMillis = now;
        }
        // The rpm and its time are published to SyncUtil even when the rpm is NaN.
        SyncUtil.cpuLoad = rpm;
        SyncUtil.lastLoadSample = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public final void onEvent(int code, String message) {
        DashHudListener dashHudListener = this.listener;
        if (dashHudListener != null) {
            dashHudListener.onEvent(code, message);
        }
    }

    /**
     * Returns at once without a context or when the "logEvents" preference is false (default
     * true). Rebuilds its channel and fault-definition setup when the signature changes, when the
     * channel map is empty, or when FirmwareLoader2.clearGeneration moves. After that it updates
     * latches for ECU fault bits, knock retard, rev limiter, launch, nitrous and each matched
     * fault definition. Each latch change is logged through the tracker.
     */
    public final void evaluateAlerts(Context context, String signature, byte[] frame, boolean altFormat) {
        if (context == null || !context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("logEvents", true)) {
            return;
        }
        EventTracker eventTracker = this.engine;
        SignalLatch afrLatch = eventTracker.afrGauge;
        SignalLatch tpsLatch = eventTracker.tpsGauge;
        SignalLatch mapLatch = eventTracker.mapGauge;
        SignalLatch[] gauges = eventTracker.gauges;
        SignalLatch rpmLatch = eventTracker.rpmGauge;
        // A null signature is compared as "", but the lookups below still receive the original
        // value.
        String tag = signature == null ? "" : signature;
        int generation = FirmwareLoader2.clearGeneration.get();
        // The stored generation is kept in rowCount, so it must change only here.
        if (!tag.equals(eventTracker.tag) || eventTracker.channels.isEmpty() || generation != eventTracker.rowCount) {
            eventTracker.rowCount = generation;
            try {
                eventTracker.channels = ChannelRegistry.getChannelMap(context, signature);
            } catch (Throwable ignored) {
                // A failed lookup leaves an empty map, and an empty map makes the next frame try
                // the rebuild again.
                eventTracker.channels = Collections.EMPTY_MAP;
            }
            eventTracker.tag = tag;
            String baseName = null;
            try {
                baseName = SignatureVerifier.getBaseName(context, signature);
            } catch (Throwable ignored) {
            }
            String strippedName = baseName == null ? null : SyncUtil.stripUserPrefix(baseName);
            Map channelMap = eventTracker.channels;
            ArrayList matched = new ArrayList();
            int ecuType = CacheState.detectEcuType(strippedName);
            if (ecuType != 0 && channelMap != null) {
                FaultDef[] faultDefs = CacheState.faultDefs;
                // Checks the first 18 fault definitions. One matches when its ecuType equals the
                // detected type, its key is a channel, and its alias, if set, is a channel too. A
                // detected type of 0 or a null map matches nothing.
                for (int i = 0; i < 18; i++) {
                    FaultDef faultDef = faultDefs[i];
                    if (faultDef.ecuType == ecuType && channelMap.containsKey(faultDef.key)) {
                        String alias = faultDef.alias;
                        if (alias == null || channelMap.containsKey(alias)) {
                            matched.add(faultDef);
                        }
                    }
                }
            }
            eventTracker.eventList = matched;
            // One latch per matched definition, built with that definition's level; the loop at
            // the end reads both lists by the same index.
            eventTracker.extraGauges = new SignalLatch[matched.size()];
            for (int i = 0; i < eventTracker.extraGauges.length; i++) {
                eventTracker.extraGauges[i] = new SignalLatch(((FaultDef) eventTracker.eventList.get(i)).level);
            }
            // "engineProtectRPM" is chosen only when "revlim_retard" is not a channel,
            // "engineProtectRPM" is one, and the ECU type detected from the stripped base name is
            // 3. Every other case uses "revlim_retard".
            eventTracker.revLimitName = (eventTracker.channels.containsKey("revlim_retard") || !eventTracker.channels.containsKey("engineProtectRPM") || CacheState.detectEcuType(baseName != null ? SyncUtil.stripUserPrefix(baseName) : null) != 3) ? "revlim_retard" : "engineProtectRPM";
            for (SignalLatch latch : gauges) {
                latch.reset();
            }
            rpmLatch.reset();
            eventTracker.value = 0.0d;
            mapLatch.reset();
            tpsLatch.reset();
            afrLatch.reset();
            // A lastTime of -1 makes the stale-snapshot check below skip the first frame after a
            // rebuild.
            eventTracker.lastTime = -1L;
        }
        // Set from UnitConverter.isMetric for "gauge.coolant" on every call, not only on rebuild.
        eventTracker.imperial = UnitConverter.isMetric(context, "gauge.coolant");
        long now = SystemClock.elapsedRealtime();
        long lastTime = eventTracker.lastTime;
        // after a gap of more than a second the stored snapshots are stale
        if (lastTime >= 0 && now - lastTime > 1000) {
            for (SignalLatch latch : gauges) {
                latch.clearSnapshot();
            }
            for (SignalLatch latch : eventTracker.extraGauges) {
                latch.clearSnapshot();
            }
            rpmLatch.clearSnapshot();
            mapLatch.clearSnapshot();
            tpsLatch.clearSnapshot();
            afrLatch.clearSnapshot();
        }
        // Updated after the gap check so the next call measures from this frame.
        eventTracker.lastTime = now;
        // Bit i of the decoded flags drives gauges[i], so gauges needs at least FAULT_COUNT
        // entries.
        int faultFlags = FaultCodes.decodeFlags(frame);
        byte[] clearedSnapshot = null;
        String clearedTime = null;
        int cleared = 0;
        int raised = 0;
        for (int i = 0; i < FaultCodes.FAULT_COUNT; i++) {
            SignalLatch latch = gauges[i];
            // The snapshot is read before update, which may change it, so a clear event reports
            // the frame held from before the clear.
            byte[] snapshot = latch.snapshot;
            String snapshotTime = latch.snapshotTime;
            int bit = 1 << i;
            boolean on = (faultFlags & bit) != 0;
            int change = latch.update(on, now, frame);
            if (change > 0) {
                raised |= bit;
            } else if (change < 0) {
                cleared |= bit;
                // If bits 0 and 3 clear on the same frame, one "CEL cleared:" event names both and
                // uses bit 0's snapshot, the first non-null one in bit order.
                if (clearedSnapshot == null) {
                    clearedSnapshot = snapshot;
                    clearedTime = snapshotTime;
                }
            }
        }
        if (raised != 0) {
            // All bits raised on this frame share one event, their names joined by ", ".
            eventTracker.logEvent(frame, altFormat, "CEL: ".concat(FaultCodes.join(", ", FaultCodes.faultNames(raised))), null);
        }
        if (cleared != 0) {
            if (clearedSnapshot == null) {
                // With no held snapshot, the current frame stands in as the event's data.
                clearedSnapshot = frame;
            }
            eventTracker.logEvent(clearedSnapshot, altFormat, "CEL cleared: ".concat(FaultCodes.join(", ", FaultCodes.faultNames(cleared))), clearedTime);
        }
        // Knock uses rpmLatch, set while retard is above zero. Example: retard 1.5 raises it and
        // logs "KNOCK — retard 1.5°". A later 3.2 while active raises the stored peak to 3.2. Once
        // the latch reports a clear, "KNOCK cleared — peak 3.2°" is logged with the held snapshot.
        DataChannel knockChannel = (DataChannel) eventTracker.channels.get("knockRetard");
        double knockRetard = knockChannel == null ? Double.NaN : ChannelRegistry.evaluateChannel(knockChannel, frame, altFormat);
        if (!Double.isNaN(knockRetard)) {
            byte[] knockSnapshot = rpmLatch.snapshot;
            String knockTime = rpmLatch.snapshotTime;
            int knockChange = rpmLatch.update(knockRetard > 0.0d, now, frame);
            if (knockChange > 0) {
                eventTracker.value = knockRetard;
                eventTracker.logEvent(frame, altFormat, "KNOCK — retard " + String.format(Locale.US, "%.1f", Double.valueOf(knockRetard)) + "°", null);
            } else if (rpmLatch.active && knockRetard > eventTracker.value) {
                eventTracker.value = knockRetard;
            } else if (knockChange < 0) {
                if (knockSnapshot == null) {
                    knockSnapshot = frame;
                }
                double peak = eventTracker.value;
                eventTracker.logEvent(knockSnapshot, altFormat, "KNOCK cleared — peak " + String.format(Locale.US, "%.1f", Double.valueOf(peak)) + "°", knockTime);
            }
        }
        // Each named event has its own latch: mapLatch carries the rev limiter, tpsLatch the
        // launch timer and afrLatch the nitrous duty. Changes here must keep these pairs.
        eventTracker.checkEvent(mapLatch, "Rev limiter", eventTracker.revLimitName, now, frame, altFormat);
        eventTracker.checkEvent(tpsLatch, "Launch / 2-step", "launch_timer", now, frame, altFormat);
        eventTracker.checkEvent(afrLatch, "Nitrous", "nitrous1_duty", now, frame, altFormat);
        // A definition with mask 0 is on when its value is above zero, and otherwise when the
        // value cast to long shares a bit with the mask. Example: mask 4 with value 6 is on
        // (6&4=4), and value 3 is off. A missing channel or NaN value skips the latch, so its
        // state is held.
        for (int i = 0; i < eventTracker.extraGauges.length; i++) {
            FaultDef faultDef = (FaultDef) eventTracker.eventList.get(i);
            String key = faultDef.key;
            String label = faultDef.label;
            DataChannel channel = (DataChannel) eventTracker.channels.get(key);
            double value = channel == null ? Double.NaN : ChannelRegistry.evaluateChannel(channel, frame, altFormat);
            if (!Double.isNaN(value)) {
                SignalLatch latch = eventTracker.extraGauges[i];
                boolean on;
                if (Double.isNaN(value)) {
                    on = false;
                } else {
                    int mask = faultDef.mask;
                    if (mask == 0) {
                        on = value > 0.0d;
                    } else {
                        on = (mask & ((long) value)) != 0;
                    }
                }
                String activeText = label.concat(" active");
                String endedText = label.concat(" ended");
                byte[] snapshot = latch.snapshot;
                String snapshotTime = latch.snapshotTime;
                int change = latch.update(on, now, frame);
                if (change > 0) {
                    eventTracker.logEvent(frame, altFormat, activeText, null);
                } else if (change < 0) {
                    if (snapshot == null) {
                        snapshot = frame;
                    }
                    eventTracker.logEvent(snapshot, altFormat, endedText, snapshotTime);
                }
            }
        }
    }

    /**
     * Writes one row only while the datalog is running and has a writer thread. Each configured
     * channel is evaluated, extras are added, and the row is queued for the writer. A failed
     * writer stops logging instead.
     */
    public final void writeDatalogRow(byte[] frame, boolean altFormat, double speed, double speedExtra) {
        LogWriter logWriter = this.datalog;
        if (logWriter.running) {
            synchronized (logWriter) {
                // Checked again under the lock because running may be cleared between the first
                // check and taking the lock.
                if (logWriter.running) {
                    DatalogWriter datalogWriter = logWriter.writerThread;
                    if (datalogWriter != null) {
                        // A failed writer clears running and sets stopping, so no more rows are
                        // built; this frame's row is not written.
                        if (datalogWriter.failed) {
                            DiagnosticLog.log("LOG", "the log's storage failed — logging stopped after " + logWriter.writerThread.recordCount + " rows");
                            logWriter.running = false;
                            logWriter.stopping = true;
                            return;
                        }
                        try {
                            logWriter.lastBlockLen = frame.length;
                            // Example: logging started 12,500 ms ago, so the row time is 12.5 s.
                            double elapsedSeconds = (SystemClock.elapsedRealtime() - logWriter.startTimeMs) / 1000.0d;
                            double[] values = new double[logWriter.channels.length];
                            int index = 0;
                            while (true) {
                                DataChannel[] channels = logWriter.channels;
                                if (index >= channels.length) {
                                    break;
                                }
                                double value = ChannelRegistry.evaluateChannel(channels[index], frame, altFormat);
                                // Where channelEnabled is set, a non-NaN value passes through
                                // fahrenheitToCelsius and then convertUnit with useCelsius.
                                if (!Double.isNaN(value) && logWriter.channelEnabled[index]) {
                                    value = UnitConverter.convertUnit(1, logWriter.useCelsius, UnitConverter.fahrenheitToCelsius(value, altFormat));
                                }
                                values[index] = value;
                                index++;
                            }
                            double rpm = ChannelRegistry2.getValue("rpm", frame, altFormat);
                            if (!Double.isNaN(rpm)) {
                                logWriter.rpmSampleCount++;
                                logWriter.lastRpm = rpm;
                            }
                            // speedExtra is stored only alongside a real speed; a NaN speed makes
                            // both NaN.
                            CurveFit row = new CurveFit(elapsedSeconds, values, speed, Double.isNaN(speed) ? Double.NaN : speedExtra);
                            Context context = logWriter.context;
                            // Position is added when the lap timer is active or "logPosition" is
                            // on, and only with a recent fix. Latitude goes in yMin, longitude in
                            // yMax.
                            if (context != null && (LapTimer2.instance.isActive() || DashPrefs.dashPrefs(context).getBoolean("logPosition", false))) {
                                if (LocationState.hasRecentFix()) {
                                    row.yMin = LocationState.latitude;
                                    row.yMax = LocationState.longitude;
                                }
                            }
                            // Forward g goes in xMin and lateral g in xMax, only while the sensor
                            // reading is fresh.
                            if (GForceSensor.hasFreshGForce()) {
                                GForceSensor gForceSensor = GForceSensor.INSTANCE;
                                row.xMin = gForceSensor.getForwardG();
                                row.xMax = gForceSensor.getLateralG();
                            }
                            LapTimer2 lapTimer2 = LapTimer2.instance;
                            LapTracker lapTracker = lapTimer2.session;
                            SampleBuffer sampleBuffer = lapTracker == null ? null : lapTracker.startSample;
                            if (sampleBuffer != null) {
                                row.bestIndex = sampleBuffer.count;
                            }
                            // offer does not block: a full queue drops the row and counts it. Only
                            // the first drop since droppedRows was zero is logged.
                            if (datalogWriter.queue.offer(row)) {
                                logWriter.rowCount++;
                            } else {
                                long dropped = logWriter.droppedRows;
                                logWriter.droppedRows = 1 + dropped;
                                if (dropped == 0) {
                                    DiagnosticLog.log("LOG", "the log's storage is behind — rows are being dropped");
                                }
                            }
                            try {
                                // The lap timer gets the same values after the row is queued; its
                                // failure is logged under LAP and leaves the row in place.
                                lapTimer2.recordFrame(logWriter.columnNames, logWriter.columnUnits, values);
                                return;
                            } catch (Throwable th) {
                                DiagnosticLog.log("LAP", "lap datalog: " + th);
                                return;
                            }
                        } catch (Throwable th) {
                            // Counted like a row dropped by a full queue; only the first drop is
                            // logged.
                            if (logWriter.droppedRows++ == 0) {
                                DiagnosticLog.log("LOG", "datalog row dropped: " + th);
                            }
                            return;
                        }
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Records the warning flag even with no sender. Builds a type-83 packet: byte 0 is 1 when
     * TuneUtil.isTypeTwo, else 0, followed by the signature in UTF-8. A signature over 120
     * characters is sent as empty. Example: a 10-character ASCII signature gives an 11-byte
     * payload.
     */
    public final void sendHudFrame(byte[] frame, boolean altFormat, double speed, boolean warning, double recentEconomy, double tripMpg, double remainingFuel, double bestRange) {
        this.ecuWarning = warning;
        ReportingService hudUdpSender = this.hudSender;
        if (hudUdpSender != null) {
            String signature = TuneUtil.signature;
            int typeTwo = TuneUtil.isTypeTwo() ? 1 : 0;
            byte[] signatureBytes = new byte[0];
            if (signature != null) {
                try {
                    if (signature.length() <= 120) {
                        signatureBytes = signature.getBytes("UTF-8");
                    }
                } catch (Throwable ignored) {
                }
            }
            int length = signatureBytes.length;
            byte[] payload = new byte[length + 1];
            payload[0] = (byte) typeTwo;
            System.arraycopy(signatureBytes, 0, payload, 1, length);
            byte[] packet = SpeedReading.buildSimplePacket((byte) 83, payload);
            byte[] lastPacket = hudUdpSender.repeatFrame;
            // repeatLeft is reset to 3 only when the packet differs from the one stored before.
            if (lastPacket == null || !Arrays.equals(lastPacket, packet)) {
                hudUdpSender.repeatFrame = packet;
                hudUdpSender.repeatLeft = 3;
            }
            // The gap warning and frame hand-off run only while the sender is running. Example:
            // frames at 10,000 and 10,900 ms leave a 900 ms gap, above 700, so it is logged if no
            // warning was given in the last 5,000 ms.
            if (hudUdpSender.running) {
                long previousFrameAt = hudUdpSender.lastFrameAt;
                hudUdpSender.lastFrameAt = SystemClock.elapsedRealtime();
                if (previousFrameAt > 0) {
                    long frameAt = hudUdpSender.lastFrameAt;
                    if (frameAt - previousFrameAt > 700 && frameAt - hudUdpSender.lastGapWarnAt > 5000) {
                        hudUdpSender.lastGapWarnAt = frameAt;
                        DiagnosticLog.log("HUD", "head unit: ECU frames paused " + (hudUdpSender.lastFrameAt - previousFrameAt) + " ms (the HUD freezes for that long)");
                    }
                }
                // The frame is cloned so later changes to the caller's array cannot reach the
                // queued request; the doubles are narrowed to float.
                FrameRequest hudFrame = new FrameRequest((byte[]) frame.clone(), altFormat, (float) speed, warning, (float) recentEconomy, (float) tripMpg, (float) remainingFuel, (float) bestRange);
                long now = SystemClock.elapsedRealtime();
                synchronized (hudUdpSender.lock) {
                    // The pending request is always the newest frame, but the sender is woken at
                    // most every 50 ms. Example: frames at 0, 20, 40 and 60 ms wake it at 0 and
                    // 60. A frame stored in between is replaced by the next one unless the sender
                    // reads it first.
                    hudUdpSender.pendingRequest = hudFrame;
                    // wake the sender at most every 50 ms
                    if (now - hudUdpSender.lastSendTime >= 50) {
                        hudUdpSender.framePending = true;
                        hudUdpSender.lastSendTime = now;
                        hudUdpSender.lock.notifyAll();
                    }
                }
            }
        }
    }

    @Override
    public final void onFrame(byte[] frame) {
        DashHudListener dashHudListener = this.listener;
        if (dashHudListener != null) {
            dashHudListener.onFrame(frame);
        }
    }

    @Override
    public final void onMessage(String status) {
        DashActivity dashActivity = this.dashboard;
        if (dashActivity != null) {
            dashActivity.onMessage(status);
            return;
        }
        this.lastErrorText = status == null ? "" : status;
        if (status != null && status.startsWith("Connected:")) {
            this.connectedStatus = status;
        }
        DiagnosticLog.log("LINK", "status (no dashboard): " + status);
    }

    @Override
    public final void onPayload(byte[] frame) {
    }

    @Override
    public final void onText(String error) {
        DashActivity dashActivity = this.dashboard;
        if (dashActivity != null) {
            dashActivity.onText(error);
            return;
        }
        this.lastErrorText = error == null ? "" : error;
        DiagnosticLog.log("LINK", "error (no dashboard): " + error);
    }

    @Override
    public final void onText(String text, boolean flag) {
        DashHudListener dashHudListener = this.listener;
        if (dashHudListener != null) {
            dashHudListener.onText(text, flag);
        }
    }

    @Override
    public final void onFlag(String status, boolean flag) {
        DashHudListener dashHudListener = this.listener;
        if (dashHudListener != null) {
            this.lastHudStatus = null;
            dashHudListener.onFlag(status, flag);
            return;
        }
        String statusText = String.valueOf(status);
        if (!statusText.equals(this.lastHudStatus)) {
            this.lastHudStatus = statusText;
            DiagnosticLog.log("HUD", "status (no dashboard): " + status);
        }
    }

    @Override
    public final void onSample(byte[] frame, boolean altFormat, double speed, boolean warning, double recentEconomy, double tripMpg, double remainingFuel, double bestRange) {
        LapTimer2 lapTimer2 = LapTimer2.instance;
        lapTimer2.lastEcuTime = SystemClock.elapsedRealtime();
        lapTimer2.onEcuFrame(frame, altFormat);
        DashHudListener dashHudListener = this.listener;
        if (dashHudListener != null) {
            dashHudListener.onSample(frame, altFormat, speed, warning, recentEconomy, tripMpg, remainingFuel, bestRange);
        }
    }

    /**
     * Stores the new connection first, but starts it only unless the current connection is a
     * DeviceCommandQueue and TuneController2 is active. The fingerprint is kept only when a source
     * and fingerprint exist and the held signature is non-empty and equals the trimmed
     * fingerprint. Otherwise fingerprint, source and confirmation are cleared. The link cache is
     * reset, and the connection then runs on a new "ms-client" thread.
     */
    public final void startLink(TuneSource linkSource, int mode) {
        EcuConnection ecuConnection = new EcuConnection(linkSource, this.handler, this, mode, this.context);
        this.connection = ecuConnection;
        if (!(EcuConnection.current instanceof DeviceCommandQueue) || !TuneController2.isActive()) {
            ecuConnection.active = true;
            EcuConnection.current = ecuConnection;
            Flags.linkCount++;
            Flags.fresh = false;
            String fingerprint = Flags.fingerprint;
            String heldSig;
            synchronized (RamHold.lock) {
                // Read under RamHold.lock so the page check and signature come from the same
                // moment; a negative page counts as nothing held.
                heldSig = RamHold.heldPage >= 0 ? RamHold.heldSig : "";
            }
            if (Flags.fingerprintSource != null && fingerprint != null && !heldSig.isEmpty() && fingerprint.trim().equals(heldSig)) {
                Flags.keepFingerprint = true;
                DiagnosticLog.log("ENT", "new link: the car fingerprint is kept until the ECU confirms the page still held from the last link");
            } else {
                Flags.fingerprint = null;
                Flags.fingerprintSource = null;
                Flags.confirmed = false;
                Flags.keepFingerprint = false;
            }
            InstallIds.linkCache = null;
            EcuConnection.connectCount++;
            Thread thread = new Thread(new BackgroundTask5(15, ecuConnection), "ms-client");
            ecuConnection.thread = thread;
            thread.start();
            return;
        }
        DiagnosticLog.log("LINK", "not linking: an offline tune is open");
    }

    /**
     * Clears the device and page, detaches the connection before disconnecting it, then clears
     * frameSeen. A second call finds no connection and only clears fields.
     */
    public final void stopLink() {
        this.usbDevice = null;
        this.pageName = null;
        EcuConnection ecuConnection = this.connection;
        this.connection = null;
        if (ecuConnection != null) {
            ecuConnection.disconnect();
        }
        this.frameSeen = false;
    }
}
