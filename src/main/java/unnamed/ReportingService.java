/*
 * Builds framed packets, signs them with the pairing key from HudPairing, and sends them over UDP
 * port 45654 to a given address and to each broadcast address. sendStatus numbers each status
 * request under a shared lock so that reportStatus sends only the newest one. sendText stores that
 * frame in the static statusFrame with four repeats and wakes waiters on lock. start4 starts the
 * 'hud-udp-send' thread, and stop clears running and closes the socket. handlePacket decodes
 * incoming packets with a cached PairingDecoder.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends HUD frames to the head unit over UDP.
 */
public final class ReportingService {
   /**
    * Static, so the status sequence check and bump are serialized across every instance.
    */
   public static final Object statusLock = new Object();

   public final Object lock = new Object();
   /**
    * Shared by all instances: sendText replaces the frame and sets the repeat count to 4.
    */
   public static volatile byte[] statusFrame;
   public static volatile int statusSeq;
   public static volatile int statusRepeats;
   public volatile boolean running;
   public volatile DatagramSocket socket;
   public volatile boolean ready;
   public PairingDecoder pairingDecoder;
   public volatile InetAddress targetAddress;
   public boolean lockHeld;
   public WifiManager.WifiLock wifiLock;
   public ArrayList broadcastAddresses;
   public long ignoredPackets;
   public Context context;
   public long lastSendTime;
   public byte[] sendBuffer;
   /**
    * Fixed at construction from registerSender; decides whether start4 adds this instance to
    * SpeedReading.listeners.
    */
   public final boolean coachEnabled;
   public static final HashMap cache = new HashMap();
   public boolean forceSend;
   public volatile byte[] lastFrame;
   public volatile byte[] lastPayload;
   public ChannelState coachCache;
   public long coachSentAt;
   public long positionSentAt;
   public long tempSentAt;
   /**
    * Set to 6 while coaching is live and counted down by buildCoachPacket afterwards.
    */
   public int coachFramesLeft;
   public long lastPositionTime;
   public long lastFixTime;
   public long lastSampleTime;
   public boolean linkActive;
   public volatile int retryCount;
   public volatile long lastTelemetryTime;
   public volatile long lastReplyTime;
   /** Set when the HUD went quiet and sends fell back to broadcast; a reply clears it. */
   public volatile boolean quietWarned;
   /** Position wakes and frame hand-overs, each consumed by the send loop under lock. */
   public boolean positionDue;
   public boolean framePending;
   public FrameRequest pendingRequest;
   /** The last packet queued without a frame request; resent when framePending has no request. */
   public volatile byte[] lastPacket;
   /** Sent on every round while repeatLeft is above zero, then every 10th round. */
   public volatile byte[] repeatFrame;
   public volatile int repeatLeft;
   /** Sent on every 6th round. */
   public volatile byte[] payload;
   public long lastLoopAt;
   public long idleSince;
   public long txCount;
   public long lastCoachAt;
   public long lastBurstAt;
   public long lastFrameAt;
   public long lastGapWarnAt;

   public ReportingService(boolean registerSender) {
      this.coachEnabled = registerSender;
   }

   /**
    * Returns the decoder's result, or -1 when no pairing key exists. The decoder is cached in
    * pairingDecoder and rebuilt when its pairing code no longer matches the current source code,
    * so a new pairing takes effect on the next packet.
    */
   public static int handlePacket(ReportingService service, DatagramPacket packet) {
      PairingDecoder existingDecoder = service.pairingDecoder;
      if (existingDecoder == null ||
          !existingDecoder.pairingCode.equals(HudPairing.getSourceCode(service.context))) {
         PacketSigner keyEntry = HudPairing.getKeyFor(service.context, (byte) 1);
         if (keyEntry != null) {
            existingDecoder = new PairingDecoder(keyEntry, (byte) 2);
         } else {
            existingDecoder = null;
         }
         service.pairingDecoder = existingDecoder;
      }
      if (existingDecoder == null) {
         return -1;
      }
      byte[] buffer = packet.getData();
      int length = packet.getLength();
      // Only the first getLength() bytes of the packet's data buffer belong to this datagram, so
      // the length is passed along with the buffer.
      int result = existingDecoder.decode(length, buffer);
      if (result != -1) {
         return result;
      }
      service.ignoredPackets++;

      // Example: the 1st, 51st and 101st ignored packets are logged, giving one line per 50.
      if (service.ignoredPackets % 50L == 1L) {
         Utils.logAppend(
            new StringBuilder("head unit: ignored ")
               .append(service.ignoredPackets)
               .append(" packet(s) without this head unit's pairing (the last from ")
               .append(packet.getAddress()),
            ")", "HUD");
      }

      return result;
   }

   /**
    * Sends data as given, with no signing here, to each stored broadcast address on port 45654. A
    * failing send is ignored and the loop goes on, and a null list sends nothing.
    */
   public final void broadcast(byte[] data) {
      ArrayList addresses = this.broadcastAddresses;
      if (addresses != null) {
         int idx = 0;
         int size = addresses.size();
         for (int i = idx; i < size; i++) {
            InetAddress address = (InetAddress) addresses.get(i);
            try {
               DatagramSocket sock = this.socket;
               DatagramPacket pkt = new DatagramPacket(data, data.length, address, 45654);
               sock.send(pkt);
            } catch (Throwable ex) {
               // ignore
            }
         }
      }
   }

   /**
    * Returns a type 67 packet with the active controller's values while it is enabled and ready.
    * After that, while coachFramesLeft lasts, it returns a 66-byte frame whose first byte is 1,
    * and then null.
    */
   public final byte[] buildCoachPacket() {
      try {
         TuneController tuningAlgo = TuneController.active;
         if (tuningAlgo != null && !tuningAlgo.disabled && tuningAlgo.ready) {
            this.coachFramesLeft = 6;
            int offset = tuningAlgo.offset();
            // A null scores array sends NaN for both scores.
            double[] scores = tuningAlgo.scores();
            byte[] ret =
               PlusUpgrade.encodeTuneFrame(
                  tuningAlgo.rpm,
                  tuningAlgo.ready,
                  tuningAlgo.load,
                  tuningAlgo.throttle,
                  tuningAlgo.ignition,
                  tuningAlgo.maxRpm,
                  offset,
                  scores != null ? scores[0] : Double.NaN,
                  scores != null ? scores[1] : Double.NaN
               );
            return SpeedReading.buildSimplePacket((byte) 67, ret);
         }

         // Keeps sending an empty coach frame a few times after coaching stops.
         int framesLeft = this.coachFramesLeft;
         byte[] fallback;
         // Example: after coaching stops with the count at 6, the next six calls return this frame
         // and the seventh returns null.
         if (framesLeft > 0) {
            this.coachFramesLeft = framesLeft - 1;
            fallback = new byte[66];
            fallback[0] = 1;
            return SpeedReading.buildSimplePacket((byte) 67, fallback);
         }
      } catch (Throwable ex) {
         // Any error is logged and null is returned.
         Utils.logWithError("coach: ", "HUD", ex);
      }
      return null;
   }

   // Sends the status only if no newer status was requested in the meantime.
   public final void reportStatus(int seq, int statusCode, String message) {
      // Holding statusLock through sendText keeps sendStatus from taking a newer number between
      // the check and the send.
      synchronized (statusLock) {
         if (seq == statusSeq) {
            sendText(statusCode, message);
         }
      }
   }

   /**
    * Sends a fix only when its time differs from lastFixTime and LocationState reports a recent
    * fix. lastFixTime is stored before the NaN check, so a fix with a NaN latitude is skipped once
    * and not retried.
    */
   public final byte[] buildPositionPacket() {
      FixSnapshot fix = LocationState.lastFix;
      if (fix != null && fix.time != this.lastFixTime && LocationState.hasRecentFix()) {
         long fixTime = fix.time;
         this.lastFixTime = fixTime;
         double lat = fix.latitude;
         if (Double.isNaN(lat)) {
            return null;
         }
         double lng = fix.longitude;
         long now = SystemClock.elapsedRealtime();
         long timeSinceFix = now - fixTime;
         // Layout: bytes 0 and 1 are -1, bytes 2 to 5 hold the latitude and 6 to 9 the longitude
         // as floats, and bytes 10 and 11 hold the fix age in milliseconds, high byte first.
         byte[] payload = new byte[12];
         payload[0] = -1;
         payload[1] = -1;
         SpeedReading.writeFloat(payload, 2, (float) lat);
         SpeedReading.writeFloat(payload, 6, (float) lng);
         // clamp timeSinceFix to [0, 65535]
         long minimized = Math.min(65535L, timeSinceFix);
         int clamped = (int) Math.max(0L, minimized);
         // Example: an age of 70000 ms clamps to 65535 and goes out as bytes 0xFF 0xFF; a negative
         // age goes out as 0.
         payload[10] = (byte) (clamped >> 8);
         payload[11] = (byte) clamped;
         return SpeedReading.buildSimplePacket((byte) 86, payload);
      }
      return null;
   }

   /**
    * Signs data with the pairing key. Then, for each of the repeats rounds, it sends to sender
    * when sender is non-null and, unless retry is set, also broadcasts. With no context, no key or
    * no signed packet, nothing is sent.
    */
   public final void sendPacket(byte[] data, InetAddress sender, boolean retry, int repeats) {
      Context ctx = this.context;

      PacketSigner senderKey;
      if (ctx == null) {
         senderKey = null;
      } else {
         senderKey = HudPairing.getKeyFor(ctx, (byte) 1);
      }

      byte[] packet = senderKey == null ? null : senderKey.sign(data);
      if (packet != null) {
         // A repeats of zero or less sends nothing.
         for (int i = 0; i < repeats; i++) {
            InetAddress ip = sender;
            if (sender != null) {
               try {
                  DatagramSocket sock = this.socket;
                  DatagramPacket out = new DatagramPacket(packet, packet.length, ip, 45654);
                  sock.send(out);
               } catch (Throwable t) {
                  // ignore
               }
            }

            if (!retry) {
               broadcast(packet);
            }
         }
      }
   }

   /**
    * Null text, text over 200 characters or an encoding failure leaves the text empty, so only the
    * status code byte goes out.
    */
   public final void sendText(int statusCode, String text) {
      byte[] textBytes = new byte[0];

      if (text != null) {
         try {
            if (text.length() <= 200) {
               textBytes = text.getBytes("UTF-8");
            }
         } catch (Throwable e) {
         }
      }

      // Example: code 2 with "OK" gives the 3-byte payload {2, 'O', 'K'}, which is wrapped as a
      // type 77 packet.
      int payloadLen = textBytes.length + 1;
      byte[] payload = new byte[payloadLen];
      payload[0] = (byte) statusCode;
      System.arraycopy(textBytes, 0, payload, 1, textBytes.length);

      statusFrame = SpeedReading.buildSimplePacket((byte) 77, payload);
      statusRepeats = 4;

      // Setting forceSend under lock before notifyAll means a thread waiting on lock cannot
      // miss the wakeup.
      synchronized (this.lock) {
         this.forceSend = true;
         this.lock.notifyAll();
      }
   }

   public final void sendStatus(int statusCode, String statusMessage) {
      int seq;
      synchronized (statusLock) {
         // Each call takes the next number, so any earlier seq passed to reportStatus no longer
         // matches and is not sent.
         seq = statusSeq + 1;
         statusSeq = seq;
      }

      // Template messages are resolved on a separate thread before sending.
      if (statusCode == 0 && this.context != null && statusMessage != null
            && (statusMessage.startsWith("user:") || statusMessage.startsWith("df:"))) {
         Runnable r = new HudSendTask(this, statusMessage, seq, statusCode);
         Thread thread = new Thread(r, "hud-udp-tpl");
         thread.start();
         return;
      }

      reportStatus(seq, statusCode, statusMessage);
   }

   /**
    * A second call while running returns at once, and the application context is kept rather than
    * the one passed in.
    */
   public final void start4(Context context, Handler handler, TelemetryListener listener) {
      boolean alreadyRunning = this.running;
      if (alreadyRunning) {
         return;
      }

      this.running = true;
      this.context = context.getApplicationContext();

      // Only instances created with registerSender join SpeedReading.listeners.
      if (this.coachEnabled) {
         SpeedReading.listeners.addIfAbsent(this);
      }

      Runnable r = new TaskRunnable(8, this, handler, listener, false);
      Thread thread = new Thread(r, "hud-udp-send");
      thread.start();
   }

   /**
    * Clears running and wakes lock waiters, then closes the socket, which makes blocked socket
    * calls throw.
    */
   public final void stop() {
      this.running = false;
      SpeedReading.listeners.remove(this);
      synchronized (lock) {
         lock.notifyAll();
      }
      try {
         DatagramSocket sock = this.socket;
         if (sock != null) {
            sock.close();
         }
      } catch (Throwable t) {
         // ignore
      }
   }
}
