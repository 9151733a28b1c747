/*
 * Runs one of many small UI, settings and background actions, picked by taskId, against the object
 * held in target. Each case casts target to the one type it expects, so an id must be paired with
 * a matching target or the cast throws ClassCastException. A few cases schedule themselves again:
 * the beep reposts every 1200 ms and the lap replay every 40 ms while it runs. Case 26 instead
 * loops on its own thread, sending signed G-force UDP frames every 66 ms until started goes false
 * or the thread is interrupted.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.AutoTuneActivity;
import cc.mibevo.dashforge.ColorsActivity;
import cc.mibevo.dashforge.ConfigActivity;
import cc.mibevo.dashforge.CrankActivity;
import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.DashImportActivity;
import cc.mibevo.dashforge.DeviceInfoActivity;
import cc.mibevo.dashforge.DynoOverlayActivity;
import cc.mibevo.dashforge.EgoActivity;
import cc.mibevo.dashforge.FileInActivity;
import cc.mibevo.dashforge.GearCalActivity;
import cc.mibevo.dashforge.HudActivity;
import cc.mibevo.dashforge.LapCompareActivity;
import cc.mibevo.dashforge.TuneLibraryActivity;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public final class TaskRunnable3 implements Runnable {
    /**
     * Chooses the switch case; any value outside 0 to 28, negatives included, falls to the default
     * lap-timeout check.
     */
    public final int taskId;
    /**
     * Cases that repost this same instance read this same target again on every later run.
     */
    public final Object target;

    public TaskRunnable3(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override public final void run() {

        switch (this.taskId) {
            case 0: { // repeating beep

                WarningSound beepHolder = (WarningSound) this.target;
                ToneGenerator tone = beepHolder.toneGenerator;
                // A null generator returns without reposting, which ends the repeating beep chain.
                if (tone == null) return;
                try {
                    // A 400 ms tone within a 1200 ms period leaves about 800 ms of silence; a
                    // failed start is swallowed so the chain keeps going.
                    tone.startTone(beepHolder.tone, 400);
                } catch (Throwable ignored) { }
                // Reposting this same instance keeps a single chain per runnable rather than
                // adding new ones.
                beepHolder.handler.postDelayed(this, 1200L);
                break;
            }

            case 1: {

                AutoTuneActivity activity = ((AutoTuneClickListener) this.target).activity;
                final int NONE = AutoTuneActivity.NONE;
                // The flag is stored before readiness is checked, so it stays on even when the
                // not-ready toast is shown.
                activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("autotune", true).apply();
                DiagnosticLog.log("AT", "auto-tune toggled ON (experimental unlocked)");
                // Ready only when a curve exists and no TuneController is active yet.
                boolean ready = DashPrefs.hasCurve()
                        && TuneController.active == null;
                if (ready) {
                    long now = System.currentTimeMillis();
                    // An existing baseline is kept; a new one stamped with the current time is
                    // saved only when none is stored.
                    if (LocationState.loadBaseline(activity) == null) LocationState.saveBaseline(activity, now);
                    activity.showToast(TuneUtil.getStringOrFallback(activity, 3216));
                } else {
                    activity.showToast(TuneUtil.getStringOrFallback(activity, 3217));
                }
                activity.recreate(); // rebind controls
                return;
            }

            case 2: { // reset all theme colours

                ColorsActivity self = (ColorsActivity) ((ActionClickListener) this.target).shared;
                SharedPreferences.Editor editor = self.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit();
                // Each of these 14 tokens has a day and a night key, so this loop removes 28 keys,
                // e.g. "accent" removes th_accent_day and th_accent_night.
                String[] themeTokens = {
                    "bg","text","tilebg","tileval","tilelbl",
                    "edge","accent","needle","center",
                    "warn","danger","active","filllo","fillhi"
                };
                for (int i = 0; i < themeTokens.length; i++) {
                    String token = themeTokens[i];
                    editor.remove("th_" + token + "_day").remove("th_" + token + "_night");
                }
                editor.remove("th_font").remove("th_fillopacity");
                // These 12 slot keys carry no th_ prefix; each loses its _day and _night variant,
                // 24 keys in all, e.g. col_text_day.
                String[] slotTokens = {
                    "col_text","col_bg","col_needle","col_center",
                    "col_band","col_dbg","col_dbox","col_dval",
                    "col_dlbl","col_dtach","col_dred","col_active"
                };
                for (int i = 0; i < slotTokens.length; i++) {
                    String token = slotTokens[i];
                    editor.remove(token + "_day").remove(token + "_night");
                }
                // apply() updates the in-memory preferences at once, so ThemeColors.load already
                // sees the removals even before the disk write ends.
                editor.apply();
                // Reloading after the removals gives colorSettings the defaults, and refreshColors
                // then repaints with them.
                self.colorSettings = ThemeColors.load(self);
                self.refreshColors();
                return;
            }

            case 3: {

                ColorsActivity colorsActivity = (ColorsActivity) this.target;
                // The pending flag is cleared first and then colorSettings is written out.
                colorsActivity.pendingSave = false;
                colorsActivity.colorSettings.save(colorsActivity);
                return;
            }

            case 4: {

                try { androidx.activity.a.a((androidx.activity.a) this.target); }
                catch (IllegalStateException e) {
                    // Only an IllegalStateException carrying exactly this message is swallowed;
                    // any other message is rethrown.
                    if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) throw e;
                }
                return;
            }

            case 5:

                ConfigActivity.launchFilePicker((ConfigActivity) ((ConfigAction) this.target).owner);
                return;

            case 6: {

                ConfigActivity self = (ConfigActivity) this.target;
                // A finishing activity is left untouched.
                if (self.isFinishing()) return;
                int slot = 0;
                // Relabels slots 0, 1 and 2 from describeSlot; a null button for a slot is
                // skipped.
                while (slot < 3) {
                    TextView button = self.buttons[slot];
                    if (button != null) button.setText(self.describeSlot(slot));
                    slot++;
                }
                final int ANY = ConfigActivity.NONE;
                return;
            }

            case 7: {

                // the snapshot was read while a page was held: read it again
                ValueCache cache = (ValueCache) this.target;
                // Acts only if this cache is still the current one, is not usable and has a
                // context; a cache that has been replaced since is left alone.
                if (ValueCache.current == cache && !cache.usable && cache.appContext != null) {
                    DiagnosticLog.log("CFG", "settings snapshot: a page was held when it was read \u2014 reading it again");
                    // current is cleared before loadTable reads the same key again.
                    ValueCache.current = null;
                    ValueCache.loadTable(cache.appContext, cache.key, null);
                }
                return;
            }

            case 8: {

                CrankActivity self = ((CrankClickListener2) this.target).activity;
                // Pauses first and refreshes second, so the refresh shows the paused state.
                CrankActivity.pauseCrank(self);
                CrankActivity.refreshCrank(self);
                return;
            }

            case 9: {

                CrankActionRunnable handler = (CrankActionRunnable) ((MultiCallback) this.target).owner;
                // The reset comes before the layout is rebuilt, so the new layout reflects reset
                // values.
                CrankActivity.resetCrank(handler.activity);
                handler.activity.rebuildLayout();
                return;
            }

            case 10: {

                DashActivity self = ((OnboardUpgradeTask) this.target).dashActivity;
                // When the dash is not resumed or is finishing, no dialog is shown and
                // homeFolderChecked is cleared instead.
                if (!self.resumed || self.isFinishing()) {
                    DashActivity.homeFolderChecked = false;
                    return;
                }
                DiagnosticLog.log("FILES", "offering the DashForge folder back");
                // Both buttons get a HomeDeclinedListener built on this runnable, with 1 for the
                // positive choice and 0 for the negative one.
                new AlertDialog.Builder(self)
                        .setTitle(TuneUtil.getStringOrFallback(self, 632))
                        .setMessage(TuneUtil.getStringOrFallback(self, 633))
                        .setPositiveButton(TuneUtil.getStringOrFallback(self, 634),
                                new HomeDeclinedListener(this, 1))
                        .setNegativeButton(TuneUtil.getStringOrFallback(self, 607),
                                new HomeDeclinedListener(this, 0))
                        .show();
                return;
            }

            case 11: {

                DashActivity self = ((DashClickListener) this.target).activity;
                boolean checked = DashActivity.homeFolderChecked;
                // teardown(true) runs before the task is removed and the process exits;
                // System.exit(0) ends the process, so the return below is never reached.
                self.teardown(true);
                self.finishAndRemoveTask();
                System.exit(0);
                return;
            }

            case 12:

                ((TextView) this.target).setVisibility(View.GONE);
                return;

            case 13: {

                DashActivity self = ((OnboardUpgradeTask) this.target).dashActivity;
                // Does nothing while finishing or when the link has no connection.
                if (self.isFinishing() || self.link.connection == null) return;
                DiagnosticLog.log("ONBOARD", "relinking with the rebuilt definition");
                // The link is stopped before TuneUtil.reset runs.
                self.link.stopLink();
                TuneUtil.reset();
                return;
            }

            case 14: {

                Reloader task = ((UtilityBroadcastReceiver) this.target).utility;
                DashActivity self = task.activity;
                // System UI is hidden before the top bar is shown.
                DashPrefs.hideSystemUi(self);
                task.activity.showTopBar();
                return;
            }

            case 15:

                ((DashImportActivity) this.target).finish();
                return;

            case 16:

                ((PanelClickListener) this.target).panel.activity.statusPanel.showToast("unburned reminder");
                return;

            case 17: {
                ((HorizontalScrollView) ((View) this.target)).fullScroll(View.FOCUS_RIGHT);
                return;
            }

            case 18: {

                DeviceInfoActivity self = (DeviceInfoActivity) this.target;
                // dashName becomes "true" or "false" from hardware acceleration; if the query
                // throws, the previous value stays.
                try { self.dashName = String.valueOf(self.getWindow().getDecorView().isHardwareAccelerated()); }
                catch (Throwable ignored) { }
                final int NONE = DeviceInfoActivity.NONE;
                String instructions = self.buildInstructions();
                // The same text is kept in report and shown in reportView.
                self.report = instructions;
                self.reportView.setText(instructions);
                return;
            }

            case 19: {

                DynoOverlayActivity overlay = (DynoOverlayActivity) this.target;
                Toast.makeText(overlay,
                        TuneUtil.getStringOrFallback(overlay, 1883), Toast.LENGTH_LONG).show();
                return;
            }

            case 20: {

                EgoActivity self = (EgoActivity) this.target;
                final int field = EgoActivity.DEFAULT_INDEX;
                boolean linked = EcuConnection.isConnected();
                TextView status = self.statusLabel;
                // Without a link it shows the not-linked status and refreshes the UI, and no scan
                // starts.
                if (!linked) {
                    status.setText(TuneUtil.getStringOrFallback(self, 3264));
                    self.refreshUi();
                    return;
                }
                status.setText(TuneUtil.getStringOrFallback(self, 3357));
                MultiCallback handler = new MultiCallback(15, self);
                TableSetting aType = self.typeSetting;
                // With no type setting, algorithmSetting is scanned straight into the
                // MultiCallback; otherwise typeSetting is scanned first, through a TaggedCallback
                // that carries that same handler.
                if (aType == null) {
                    self.algorithmSetting.scanTable(handler);
                } else {
                    aType.scanTable(new TaggedCallback(14, self, handler, false));
                }
                return;
            }

            case 21:

                ((FileInActivity) this.target).finish();
                return;

            case 22: { // copy an incoming MSQ to the cache and open it in the library

                FileImportClickListener listener = (FileImportClickListener) this.target;
                Context act = listener.activity;
                FileAttachment sh = listener.fileEntry;
                final int NONE = FileInActivity.SENTINEL;
                try {
                    File dir = new File(act.getCacheDir(), "incoming");
                    // The mkdirs result is not checked; a failure shows up when the file is
                    // written and is caught below.
                    if (!dir.isDirectory()) dir.mkdirs();
                    // Every character outside letters, digits, dot, underscore, space, parentheses
                    // and hyphen becomes an underscore, e.g. "my/tune?.msq" gives "my_tune_.msq".
                    String tag = sh.title.replaceAll("[^A-Za-z0-9._ ()-]", "_");
                    // An empty name becomes "tune" and a dot-led one is prefixed, e.g. ".msq"
                    // gives "tune.msq", so no hidden or empty file name is produced.
                    if (tag.isEmpty() || tag.startsWith("."))
                        tag = "tune" + tag;
                    // Titles that sanitize to the same name map to the same cache path.
                    File f = new File(dir, tag);

                    SyncUtil.writeBytes(f, sh.data);
                    // The library receives the cached file path plus the unsanitized title for
                    // display.
                    Intent go = new Intent(act, TuneLibraryActivity.class)
                            .putExtra("importMsq", f.getAbsolutePath())
                            .putExtra("importName", sh.title);

                    // without a running dash, start one underneath the library
                    if (DashActivity.current() != null)
                        act.startActivity(go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    else
                        act.startActivities(new Intent[]{
                                new Intent(act, DashActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                go});
                } catch (Throwable t) {
                    // Any failure, from the directory, the write or the launch, is logged and
                    // reported with a long toast.
                    DiagnosticLog.log("FILES", "couldn't pass the MSQ to the library: " + t);
                    Toast.makeText(act, TuneUtil.getStringOrFallback(act, 1599),
                            Toast.LENGTH_LONG).show();
                }
                return;
            }

            case 23: {

                ((FileInActivity) ((ImportWorker) ((TaskRunnable2) this.target).owner).activity).finish();
                return;
            }

            case 24: {

                GearCalClickListener listener = (GearCalClickListener) this.target;
                GearCalActivity self = listener.activity;
                // A ratio of 0.0 is stored for this gear index, and both the labels and the
                // display are refreshed afterwards.
                DashPrefs.setGearRatio(self, listener.index, 0.0F);
                self.updateGearLabels();
                self.updateDisplay();
                return;
            }

            case 25: { // new head unit pairing code

                HudActivity self = ((HudBrightnessClickListener) this.target).activity;
                // Making the code, storing it and setting the field all happen under sourceLock,
                // so other code that also locks it sees both updated together.
                synchronized (HudPairing.sourceLock) {
                    String fresh = HudPairing.generateCode();
                    DashPrefs.securePrefs(self).edit().putString("hudSourceCode", fresh).apply();
                    HudPairing.hudSourceCode = fresh;
                }
                DiagnosticLog.log("HUD", "head unit: new pairing code made");
                ((HudBrightnessClickListener) this.target).activity.rebuildUi();
                return;
            }

            case 26: { // signed G-force frames to the head units, every 66 ms

                // started is checked once per tick, so clearing it ends the loop within about one
                // 66 ms sleep.
                while (((HudReceiver) this.target).started) {
                    try {

                        Thread.sleep(66);
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep ends the sender at once.
                        return;
                    }
                    HudReceiver task = (HudReceiver) this.target;
                    GForceSensor sensor = GForceSensor.INSTANCE;
                    // Targets and socket are read again each tick, so changes to them apply from
                    // the next frame.
                    InetSocketAddress[] targets = task.sendTargets;
                    DatagramSocket send = task.socket;
                    // A tick is skipped when there are no targets, the socket is missing, closed
                    // or unbound, or no recent sensor samples exist.
                    if (targets.length == 0 || send == null || send.isClosed()
                            || !send.isBound() || !sensor.hasRecentSamples()) continue;
                    // No key for this kind means nothing is sent this tick.
                    PacketSigner key = HudPairing.getKeyFor(task.context, (byte) 2);
                    if (key == null) continue;
                    double fwd = sensor.getForwardG(), lat = sensor.getLateralG();
                    // A 4-byte header, then the forward float at offset 4 and the lateral float at
                    // offset 8, 12 bytes in all.
                    byte[] payload = new byte[12]; // a5 5a 47 01, then two floats
                    payload[0] = (byte) 0xA5; payload[1] = 0x5A; payload[2] = 0x47; payload[3] = 0x01;
                    SpeedReading.writeFloat(payload, 4, (float) fwd);
                    SpeedReading.writeFloat(payload, 8, (float) lat);
                    byte[] frame = key.sign(payload);
                    for (InetSocketAddress target : targets) {
                        // A failed send to one target does not stop the sends to the rest.
                        try { send.send(new DatagramPacket(frame, frame.length, target)); }
                        catch (Throwable t) {

                        }
                    }
                }
                return;
            }

            case 27: { // lap replay tick

                LapCompareActivity self = (LapCompareActivity) this.target;
                // When the replay is not running, the tick returns without reposting, which stops
                // the chain.
                if (!self.running) return;
                long now = SystemClock.elapsedRealtime();
                // Position advances by the elapsed milliseconds multiplied by pendingMode, e.g. 40
                // ms elapsed with pendingMode 2 adds 80; startTime then moves to now.
                self.position += (now - self.startTime) * self.pendingMode;
                self.startTime = now;

                // Position is clamped at the end of lap A, the replay stops and the button text
                // changes.
                if (self.position >= self.lapA.lastTime) {
                    self.position = self.lapA.lastTime;
                    self.running = false;
                    self.lapButton.setText(TuneUtil.getStringOrFallback(self, 1994));
                }
                // The cursor distance is interpolated from lap A at the clamped position.
                self.cursorMeters = LapCompareActivity.interpolateValue(self.lapA, self.position);
                self.refreshReadout();
                // Only a running replay queues the next tick, 40 ms later.
                if (self.running) self.handler.postDelayed(this, 40L);
                return;
            }

            case 28: {

                BackgroundTask2 task = (BackgroundTask2) this.target;
                LapTimer2 owner = (LapTimer2) task.owner;
                String detail = (String) task.detail;
                // The comparison is by reference, so the text is appended only if statusText is
                // still this very String; any newer status is left as it is.
                if (owner.statusText == detail) {
                    owner.statusText = detail + "  " + TuneUtil.getStringOrFallback((Context) task.context, 2046);
                    owner.notifyListeners();
                }
                return;
            }

            // For any other id, target is a LapTimer2; if no session exists or fewer than 1 200
            // 000 ms have passed since startRealtime, nothing happens and nothing is reposted.
            default: {

                // no line crossed for 20 minutes: end the session
                if (((LapTimer2) this.target).session != null
                        && SystemClock.elapsedRealtime() - ((LapTimer2) this.target).startRealtime > 1200000L) {
                    // The timer is stopped first, and then the ended message and its time are set
                    // as the status.
                    DiagnosticLog.log("LAP", "session ended by itself (no line crossed for 20 min)");
                    ((LapTimer2) this.target).stop();
                    ((LapTimer2) this.target).statusText = TuneUtil.getStringOrFallback(((LapTimer2) this.target).appContext, 2049);
                    ((LapTimer2) this.target).statusTime = SystemClock.elapsedRealtime();
                }
                return;
            }
        }
    }
}
