/*
 * Runs the navigation relay for NavActivity, either as a UDP source that pushes position and route
 * packets through a ReportingService or as a client through a HudReceiver. start picks the role
 * and first tears down any existing source or client, so at most one of them exists. sendNavPacket
 * and pushRefresh return early until a source exists; they hand packets over by setting the
 * sender's fields under sender.lock and notifying it. stop sends a final empty route packet on its
 * own thread when the sender is running, and otherwise stops the sender directly.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import cc.mibevo.dashforge.NavActivity;

import java.io.UnsupportedEncodingException;

/** Runs the nav relay either as UDP source (role 1) or as client (role 2). */
public final class RelayController {

    public final NavActivity activity;
    public final Handler handler;
    public final NavGestureListener host;

    public ReportingService source;
    public HudReceiver client;

    /** True while running as relay client. */
    public boolean clientMode;

    /**
     * With this initial value isActive returns false, because elapsed time minus it is far above
     * 8000 ms.
     */
    public long lastPacketMs = -2305843009213693952L;
    public long lastLogTime = -2305843009213693952L;

    /**
     * Posted 1 s after a source starts and removed at the start of every start and stop call, so
     * one left over from an earlier start cannot fire after a restart.
     */
    public final BackgroundTask5 stopRunnable = new BackgroundTask5(17, this);

    public final TaggedCallback sourceCallback = new TaggedCallback(this);

    public RelayController(NavActivity activity, Handler handler, NavGestureListener host) {
        this.activity = activity;
        this.handler = handler;
        this.host = host;
    }

    public final boolean isActive() {
        // Active means that less than 8 s have passed since lastPacketMs.
        return SystemClock.elapsedRealtime() - lastPacketMs < 8000L;
    }

    /**
     * Sends the current position, heading and status text to the relay receiver.
     */
    public final void sendNavPacket() {
        // Nothing is sent before start(1) has created a source.
        if (source == null) return;
        byte[] payload = null;
        NavActivity a = host.activity;
        // Without a position fix (NaN latitude) payload stays null and no packet is queued.
        if (!Double.isNaN(a.userLat)) {
            int color = ThemeColors.load(a).getTextColor(ThemeColors.isNightMode(a));
            String tempStr = "";
            if (a.speedText != null && a.speedText.getVisibility() == View.VISIBLE) {
                tempStr = a.speedText.getText().toString();
            }
            TripFuelTracker trip = TripFuelTracker.instance;
            long now = SystemClock.elapsedRealtime();
            // The TX log line is written at most every 5 s, using the activity's lastGpsTime as
            // the throttle and moving that field forward.
            if (now - a.lastGpsTime > 5000L) {
                a.lastGpsTime = now;
                DiagnosticLog.log("NAV", "TX headingUp=" + a.mapView.headingUp +
                        " hdg=" + Math.round(a.heading));
            }
            double lat = a.userLat;
            double lon = a.userLon;
            double heading = a.heading;
            // The map zoom is sent as the fourth field.
            double offsetY = a.mapView.zoom;
            int vectorStyle = NavActivity.isVectorStyle(NavActivity.getNavStyleIndex(a)) ? 1 : 0;
            int styleIndex = NavActivity.getNavStyleIndex(a);
            double speed = a.speed;
            boolean headingUp = a.mapView.headingUp;
            double temperature = a.temperature;
            // Without a trip tracker, the recent economy and trip mpg fields carry NaN.
            double recentEconomy = trip != null ? trip.recentEconomy() : Double.NaN;
            double tripMpg = trip != null ? trip.tripMpg(trip.activeTrip) : Double.NaN;
            if (tempStr == null) {
                tempStr = "";
            }
            byte[] text;
            try {
                text = tempStr.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                text = new byte[0];
            }
            // The status text is capped at 200 bytes.
            if (text.length > 200) {
                byte[] cut = new byte[200];
                System.arraycopy(text, 0, cut, 0, 200);
                text = cut;
            }
            // Layout: lat, lon (1e-7 degrees), heading, zoom, color, flags, style, text length,
            // text, speed, temperature, recent economy, trip mpg.
            payload = new byte[text.length + 39];
            // Scaling by 1e7 with rounding turns 51.5 into 515000000; even 180 degrees (1.8e9)
            // stays within int range.
            int offset = AtomicHelper.writeInt(payload, 0, (int) Math.round(lat * 1E07));
            offset = AtomicHelper.writeInt(payload, offset, (int) Math.round(lon * 1E07));
            offset = AtomicHelper.writeInt(payload, offset, Float.floatToIntBits((float) heading));
            offset = AtomicHelper.writeInt(payload, offset, Float.floatToIntBits((float) offsetY));
            offset = AtomicHelper.writeInt(payload, offset, color);
            // Flags byte: bit 0 is set for a vector map style and bit 1 for heading-up.
            payload[offset++] = (byte) (vectorStyle | (headingUp ? 2 : 0));
            payload[offset++] = (byte) (styleIndex & 0xff);
            payload[offset++] = (byte) (text.length & 0xff);
            System.arraycopy(text, 0, payload, offset, text.length);
            offset += text.length;
            offset = AtomicHelper.writeInt(payload, offset, Float.floatToIntBits((float) speed));
            offset = AtomicHelper.writeInt(payload, offset, Float.floatToIntBits((float) temperature));
            offset = AtomicHelper.writeInt(payload, offset, Float.floatToIntBits((float) recentEconomy));
            AtomicHelper.writeInt(payload, offset, Float.floatToIntBits((float) tripMpg));
        }
        if (payload != null) {
            ReportingService sender = this.source;
            // Packets are queued only while the sender reports itself running.
            if (sender.running) {
                byte[] packet = SpeedReading.buildSimplePacket((byte) 78, payload);
                long now = SystemClock.elapsedRealtime();
                synchronized (sender.lock) {
                    sender.lastPacket = packet;
                    sender.pendingRequest = null;
                    // Wake the sender at most every 50 ms; a newer packet replaces the pending one.
                    if (now - sender.lastSendTime >= 50L) {
                        sender.framePending = true;
                        sender.lastSendTime = now;
                        sender.lock.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * Queues the current route overlay for the receiver and wakes the sender.
     */
    public final void pushRefresh() {
        ReportingService sender = this.source;
        if (sender == null) return;
        // The route is thinned with a limit of 1000 points before encoding; a null encoding clears
        // the sender's payload rather than keeping the old one.
        byte[] payload = AtomicHelper.encodeCurves(AtomicHelper.thinCurve(host.activity.route, 1000), 255);
        sender.payload = payload == null ? null : SpeedReading.buildSimplePacket((byte) 82, payload);
        synchronized (sender.lock) {
            // forceSend is set under the same lock the sender waits on, so the notify wakes it
            // with the new payload already stored.
            sender.forceSend = true;
            sender.lock.notifyAll();
        }
    }

    public final void start(int role) {
        handler.removeCallbacks(stopRunnable);
        if (source != null) {
            source.stop();
            source = null;
        }
        if (client != null) {
            client.stop();
            client = null;
        }
        // A role other than 1 or 2 leaves both source and client null and clientMode false, which
        // shuts the relay down.
        clientMode = (role == 2);
        if (role == 1) {
            source = new ReportingService(false);
            source.start4(activity, handler, sourceCallback);
            handler.postDelayed(stopRunnable, 1000L);
            // A route that already exists is pushed right away, so the receiver does not wait for
            // the next route change.
            if (host.activity.route != null) pushRefresh();
            DiagnosticLog.log("NAV", "relay source started");
        } else if (role == 2) {
            client = new HudReceiver();
            client.start3(activity, handler, sourceCallback);
            DiagnosticLog.log("NAV", "relay client started");
        }
    }

    public final void stop() {
        handler.removeCallbacks(stopRunnable);
        if (source != null) {
            // Send an empty curve set so the receiver clears its overlay.
            byte[] finalCurves = AtomicHelper.encodeCurves(
                    AtomicHelper.thinCurve(null, 1000), 255);
            ReportingService s = source;
            if (s.running && s.socket != null && finalCurves != null) {
                // The final packet is also stored as the sender's payload, and BackgroundTask7
                // sends it on a separate thread rather than the caller's.
                final byte[] burst = s.payload = SpeedReading.buildSimplePacket((byte) 82, finalCurves);
                new Thread(new BackgroundTask7(1, s, burst), "hud-udp-finish").start();
            } else {
                // When the sender is not running, has no socket, or the encoding failed, it is
                // stopped directly without sending.
                s.stop();
            }
            // source is cleared in both branches, so later sendNavPacket and pushRefresh calls
            // return early.
            source = null;
        }
        if (client != null) {
            client.stop();
            client = null;
        }
    }
}
