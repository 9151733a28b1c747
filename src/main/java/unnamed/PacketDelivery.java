/*
 * On run, records how long the payload waited since startTime and then passes it to the
 * connection's listener. Latency is recorded before the checks, so dropped payloads are still
 * counted.
 */
package unnamed;

import android.os.SystemClock;

public final class PacketDelivery implements Runnable {
  public final EcuConnection owner;
  public final long startTime;
  public final byte[] payload;

  public PacketDelivery(EcuConnection owner, long startTime, byte[] payload) {
    this.owner = owner;
    this.startTime = startTime;
    this.payload = payload;
  }

  @Override
  public final void run() {
    owner.latencyStats.record(SystemClock.elapsedRealtime() - startTime);
    // Only deliver if still open and this is the current connection
    if (!owner.closed) {
      if (EcuConnection.current == owner) {
        owner.listener.onData(payload, false);
      }
    }
  }
}
