package unnamed;

import android.os.SystemClock;

// Reads g-force and engine values for the current session, and queues raw accelerometer samples
// while no processed g-force reading is available.
public class DynoSampler {
  
  public final LapTimer2 state;
  
  public DynoSampler(LapTimer2 state) {
    this.state = state;
  }

  // Returns forward g, lateral g, rpm, throttle and AFR; the engine values are NaN when no data
  // arrived in the last two seconds.
  public float[] sample() {
    LapTimer2 state = this.state;
    GForceSensor gsensor = GForceSensor.INSTANCE;
    // The engine values count as live only if data arrived within 2 s. elapsedRealtime is used so
    // wall-clock changes do not affect the check.
    boolean connected = SystemClock.elapsedRealtime() - state.lastDataTime < 2000L;
    float fwd = (float) gsensor.getForwardG();
    float lat = (float) gsensor.getLateralG();
    LapTracker lap = state.session;
    SampleBuffer dynoCell = lap == null ? null : lap.startSample;
    // While forward g or the HUD is available nothing is queued. Once forward g returns, any
    // queued raw samples are backfilled.
    if (!Float.isNaN(fwd) || gsensor.isHudActive()) {
      if (!Float.isNaN(fwd) && !state.pendingSamples.isEmpty()) {
        state.backfillPositions();
      }
    } else {
      float[] sample = null;
      // Raw linear acceleration is used only if it is under 1 s old and gravity is known.
      if (gsensor.hasGForce && SystemClock.elapsedRealtime() - gsensor.lastAccelTime < 1000L
          && gsensor.gravity != null) {
        double[] linear = gsensor.smoothedLinear;
        sample = new float[]{(float) linear[0], (float) linear[1], (float) linear[2]};
      }
      // Samples need a session start buffer. The queue is capped at 20000, and further samples are
      // dropped.
      if (sample != null && dynoCell != null && state.pendingSamples.size() < 20000) {
        state.pendingSamples.add(new ScaleTuple(dynoCell, dynoCell.size, sample));
      }
    }
    return new float[]{fwd, lat, connected ? (float) state.rpm : Float.NaN,
        connected ? (float) state.throttle : Float.NaN, connected ? (float) state.afr : Float.NaN};
  }

  // Updates the session's peak values and adds dt to the histogram bin of the g magnitude
  // (0.02 g per bin, last bin catches the rest).
  public void recordSample(double ay, double ax, long dt) {
    LapTracker lap = state.session;
    SampleBuffer dynoCell = lap == null ? null : lap.startSample;
    SessionStats s = dynoCell == null ? null : dynoCell.owner;
    // Nothing is recorded without session stats, on NaN input, or for dt of zero or less.
    if (s == null || Double.isNaN(ay) || Double.isNaN(ax) || dt <= 0L) {
      return;
    }
    // As the code stands, fuelUsed keeps the peak ay, distance the peak -ay, and elapsedTime the
    // peak |ax|.
    if (ay > s.fuelUsed) {
      s.fuelUsed = ay;
    }
    if (-ay > s.distance) {
      s.distance = -ay;
    }
    if (Math.abs(ax) > s.elapsedTime) {
      s.elapsedTime = Math.abs(ax);
    }
    double gMag = Math.sqrt(ax * ax + ay * ay);
    // For example, 0.5 g falls in bin 25. Anything beyond the array is clamped into the last bin.
    int bin = (int) (gMag / 0.02);
    s.buckets[Math.min(s.buckets.length - 1, bin)] += dt;
  }

}
