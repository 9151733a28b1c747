/*
 * Implements both listener interfaces by writing into the DashActivity it was built with. HUD
 * frames, text, control events and samples update the activity's coach, signature, dash choice and
 * trip fields, then ask it to redraw, reload or rebuild. The backup callbacks clear
 * BackupManager.running and then either log the failure or save the tune under a sequenced daily
 * name. lastClient links the two roles: onFlag updates it when the client message changes, and
 * onResult builds it into the backup name.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.InstallIds;

// Receives what the HUD link and the daily backup report to the dash.
public final class DashHudListener implements StatusListener, TelemetryListener {
    public final DashActivity activity;
    /**
     * Stays null after the one-argument constructor until onFlag sets it; string concatenation in
     * onResult would then write "null" into the backup name.
     */
    public String lastClient;

    public DashHudListener(DashActivity activity, String lastClient) {
        this.lastClient = lastClient;
        this.activity = activity;
    }

    public DashHudListener(DashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFrame(byte[] data) {
        ChannelState parsed = null;
        // Frames shorter than 66 bytes, or with a first byte other than 1, leave parsed null,
        // which clears the coach state below. The highest index read is 41 + 24 = 65, so 66 is the
        // minimum length.
        if (data.length >= 66 && data[0] == 1) {
            parsed = new ChannelState();
            parsed.count = data[1] & 0xff;
            parsed.minReading = HudPairing.readInt(2, data);
            parsed.maxReading = HudPairing.readInt(6, data);
            // Big-endian 16-bit index from bytes 10 and 11; for example 0x01, 0x2C gives 300.
            parsed.index = (data[10] & 0xff) << 8 | data[11] & 0xff;
            byte byte12 = data[12];
            byte byte13 = data[13];
            byte markerX = data[14];
            // Not ready only when bytes 14 and 15 are both 127; 127 followed by 0 still counts as
            // ready.
            parsed.ready = markerX != 127 || data[15] != 127;
            parsed.pending = markerX;
            parsed.tick = data[15];
            // Bytes 16 to 40 fill bucketsA and bytes 41 to 65 fill bucketsB, each read unsigned as
            // 0 to 255.
            for (int i = 0; i < 25; i++) {
                parsed.bucketsA[i] = data[i + 16] & 0xff;
                parsed.bucketsB[i] = data[i + 41] & 0xff;
            }
        }
        DashActivity a = this.activity;
        // only frames with bit 0 of the flags set are kept
        a.coachState = parsed != null && (parsed.count & 1) != 0 ? parsed : null;
        // Stamped on every frame, including frames that cleared the state.
        a.coachStateAt = SystemClock.elapsedRealtime();
        a.updateCoach();
    }

    @Override
    public void debug(String message) {
    }

    @Override
    public void error(String reason) {
        // Cleared on failure as well as on success.
        BackupManager.running = false;
        DiagnosticLog.log("TUNE", "daily auto-backup failed: " + reason);
    }

    @Override
    public void onResult(OfflineResult tune) {
        BackupManager.running = false;
        DashActivity a = this.activity;
        // For example, lastClient "tab" and sequence 7 give "daily-tab-n7".
        String name = "daily-" + lastClient + "-n" + BackupManager.nextSequence(a);
        tune.label = name;
        // A null return from save means failure; in that case the day stamp is not written and
        // nothing is pruned.
        if (TuneStore.save(a, tune, name) == null) {
            DiagnosticLog.log("TUNE", "daily auto-backup couldn't be saved \u2014 tries again next run");
            return;
        }
        // The day stamp is recorded only when the clock is trusted; otherwise the backup is still
        // saved and pruned but is not marked done for the day.
        if (SyncUtil.clockTrusted()) {
            String stamp = BackupManager.todayStamp();
            a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putString("lastDailyBackup", stamp).apply();
        }
        BackupManager.pruneBackups(a, name);
        DiagnosticLog.log("TUNE", "daily auto-backup saved (" + name + ")");
    }

    @Override
    public void onText(String signature, boolean ms1) {
        DashActivity a = this.activity;
        if (InstallIds.getRole(a) != 2) return; // only the head unit consumes this
        // skip when neither the signature nor the MS1 flag changed
        if (signature.equals(a.hudSignature) && ms1 == a.wasLogging) return;
        a.hudSignature = signature;
        a.wasLogging = ms1;
        Utils.logAppend(new StringBuilder("head unit's ECU: ").append(signature.isEmpty() ? "(no signature)" : signature),
                ms1 ? " [MS1]" : "", "HUD");
        // Both branches set the signature; only the MS1 case also sets ecuType to 2.
        if (ms1) {
            TuneUtil.setSignature(signature);
            TuneUtil.ecuType = 2;
        } else {
            TuneUtil.setSignature(signature);
        }
        // Any failure during the descriptor lookup is swallowed, so a signature with no known
        // definition still updates the activity below.
        try {
            LabeledValue d = signature.isEmpty() ? null : SignatureVerifier.resolveDescriptor(a, signature);
            if (d != null && d.database != null) { TuneUtil.applyPageInfo(d.database); SignatureVerifier.warmCache(a, signature); }
        } catch (Throwable ignored) {
        }
        // The channel cache and the activity's channel list are cleared before the status panel
        // rebuilds its rows.
        ChannelRegistry2.clearCache();
        a.signature = signature;
        a.channels = null;
        a.statusPanel.rebuildRows();
    }

    @Override
    public void onEvent(int mode, String dash) {
        DashActivity a = this.activity;
        // Logged before the role check, so events that are then ignored still appear in the log.
        DiagnosticLog.log("DASH", "onHudControl mode=" + mode + " dash=" + dash + " role=" + InstallIds.getRole(a));
        if (InstallIds.getRole(a) != 2) return;
        DashPrefs.setHudStartScreen(a, mode);
        // An empty name keeps the current dash. A name not found on this device is still stored,
        // after a log line naming the dash that stays loaded.
        if (!dash.isEmpty()) {
            if (DashStore.resolveDashName(a, dash) == null) {
                Utils.logAppend(Utils.newBuilderTriple("HUD asked for ", dash, " — not on this device; keeping "), a.loadedDash, "DASH");
            }
            DashPrefs.setHudDash(a, dash);
        }
        // Mode 0 reloads only when the dash has changed, and mode 1 opens navigation; any other
        // mode only stores the start screen.
        if (mode == 0 && a.dashChanged()) a.reloadDash();
        if (mode == 1) a.openNav("head unit asked");
    }

    @Override
    public void onSample(byte[] raw, boolean hasCrc, double speedMph, boolean gpsAvailable,
                         double recentEconomy, double tripMpg, double remainingFuel, double bestRange) {
        DashActivity a = this.activity;
        GpsSpeedReader g = a.gps;
        g.lastSpeed = speedMph;
        g.lastSpeedTime = SystemClock.elapsedRealtime();
        g.lastFixElapsedNanos = 0L;
        a.hudTripRate = recentEconomy;
        a.hudTripAverage = tripMpg;
        a.hudTripUsed = remainingFuel;
        a.hudTripRange = bestRange;
        // A NaN speed still overwrites lastSpeed above, but it is not fed to the fuel tracker.
        if (!Double.isNaN(speedMph)) {
            TripFuelTracker.getInstance(a).onSpeedSample(speedMph, SystemClock.uptimeMillis());
        }
        Reloader h = a.reloader;
        // apply fires on the first sample and afterwards only when gpsAvailable changes.
        if (!h.initialized || gpsAvailable != h.lastValue) {
            h.lastValue = gpsAvailable;
            h.initialized = true;
            h.apply(gpsAvailable);
        }
        a.onData(raw, hasCrc);
    }

    @Override
    public void onBlock(byte[] data) {
    }

    @Override
    public void onPayload(byte[] data) {
    }

    @Override
    public void onFlag(String message, boolean isError) {
        // String.valueOf turns a null message into "null", so null does not throw here and counts
        // as a change only once.
        if (!String.valueOf(message).equals(lastClient)) {
            lastClient = String.valueOf(message);
            DiagnosticLog.log("HUD", "client: " + message);
        }
        DashActivity a = this.activity;
        // Errors are always shown; other messages are shown unless this install has role 1 and the
        // ECU is connected.
        if (isError || InstallIds.getRole(a) != 1 || !EcuConnection.isConnected()) {
            a.setStatus(message, isError);
        }
    }
}
