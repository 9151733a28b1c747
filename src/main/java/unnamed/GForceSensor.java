/*
 * Turns phone motion sensors into forward and lateral g for a car, using one shared instance that
 * register and unregister attach by reference count. Sensor events go to onLinearAcceleration,
 * which strips gravity, sums the horizontal rest for processHeading and, once a forward axis
 * exists, projects it onto that axis and its side vector and passes smoothed g to the listener.
 * processHeading matches those sums with speed and heading changes to learn which device direction
 * points forward, and gravity events rebuild or drop that axis when the mount tilts. HUD g
 * replaces local values while local samples are stale.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public final class GForceSensor implements SensorEventListener {
   /**
    * The shared instance: register and unregister attach and detach it, and the static helpers
    * read it.
    */
   public static final GForceSensor INSTANCE = new GForceSensor();
   public static Handler mainHandler;
   /**
    * Outstanding register calls; sensors are attached when it goes from 0 to 1 and detached when
    * it returns to 0.
    */
   public static int registrationCount;
   public static SensorManager sensorManager;
   /**
    * Set in register; when false, gravity comes from the low-passed raw accelerometer instead.
    */
   public boolean hasGravitySensor;
   /**
    * Unit vector along gravity in device coordinates; null until the first gravity or
    * accelerometer event.
    */
   public float[] gravity;
   /**
    * Gravity when the forward axis was last built; later gravity events compare against it to
    * detect the device shifting in its mount.
    */
   public float[] savedGravity;
   public volatile boolean hasGForce;
   public volatile DynoSampler gForceListener;
   public volatile long lastAccelTime;
   public long lastDispatchTime;
   public long hudTimestamp;
   /**
    * Device axis (0, 1 or 2) used as the forward reference; -1 until picked.
    */
   public int gravityAxisIndex = -1;
   /**
    * Learned forward unit vector in device coordinates; null until first built and again after
    * resetForwardAxis.
    */
   public float[] forwardWorld;
   public float[] lateralWorld;
   public int tiltFrames;
   /**
    * Forward direction in the horizontal basis of the reference axis and its side vector, kept as
    * a weighted sum of window estimates; only its direction is used.
    */
   public double forwardX;
   public double forwardY;
   public int forwardSamples;
   /**
    * Sum of unit estimates that disagree with forwardX/Y by more than 30° in turns, used to decide
    * when to re-align.
    */
   public double turnSumX;
   public double turnSumY;
   public int turnCount;
   public long lastTurnTime;
   public double prevDirX;
   public double prevDirY;
   /**
    * True when the previous window was accepted; two consecutive similar windows are needed before
    * anything is learned.
    */
   public boolean wasMoving;
   /**
    * Set after the first usable turn; lowers the windows needed to build the axis from 6 to 4.
    */
   public boolean hasLateralMotion;
   public boolean linearAccelSeen;
   public float[] smoothedAccel;
   /**
    * Horizontal acceleration summed since the last processHeading window, guarded by this object's
    * lock together with sampleCount.
    */
   public final double[] accumulator = new double[3];
   public int sampleCount;
   public double prevSpeed;
   public double prevHeading = Double.NaN;
   /**
    * With Long.MIN_VALUE, the first elapsed value overflows to a negative number, so the first
    * call only stores a baseline.
    */
   public long prevHeadingTime = Long.MIN_VALUE;
   public final double[] smoothedLinear = new double[3];
   /**
    * Smoothed forward and lateral g, updated per event; meaningful only while forwardWorld is set.
    */
   public double longG;
   public double latG;
   /**
    * Latest values from onHudGForce; NaN until the first one arrives.
    */
   public volatile double hudForwardG = Double.NaN;
   public volatile double hudLateralG = Double.NaN;
   // far in the past, so the value counts as stale until it is first set
   public volatile long hudTime = -4611686018427387904L;
   public volatile long lastAccelTimeRaw = -4611686018427387904L;
   public boolean hudLogged;

   /**
    * With forward and gravity as inputs this gives the side vector, at right angles to both.
    */
   public static float[] cross(float[] first, float[] second) {
      return new float[]{first[1] * second[2] - first[2] * second[1], first[2] * second[0] - first[0] * second[2], first[0] * second[1] - first[1] * second[0]};
   }

   // the unit axis with the gravity part removed, or null when it lies too close to gravity
   public static float[] axisFromGravity(int axis, float[] down) {
      float[] unit = new float[3];
      unit[axis] = 1.0F;
      // down is unit length, so down[axis] is how much of the unit axis lies along gravity.
      double along = (double)down[axis];
      float[] flat = new float[]{(float)((double)unit[0] - along * (double)down[0]), (float)((double)unit[1] - along * (double)down[1]), (float)((double)unit[2] - along * (double)down[2])};
      // Example: gravity (0, 0.96, 0.28) and axis 1 give flat (0, 0.0784, -0.2688) of length 0.28,
      // under 0.3, so null.
      if (Math.sqrt((double)(flat[0] * flat[0] + flat[1] * flat[1] + flat[2] * flat[2])) < 0.3D) {
         return null;
      } else {
         return normalize(flat);
      }
   }

   /**
    * True with a sensor sample under 1 s old or current HUD g; unlike hasRecentSamples it does not
    * need a learned forward axis.
    */
   public static boolean hasFreshGForce() {
      GForceSensor sensor = INSTANCE;
      boolean active = sensor.hasGForce;
      boolean fresh = false;
      if (active && SystemClock.elapsedRealtime() - sensor.lastAccelTime < 1000L) {
         fresh = true;
      }

      return fresh || sensor.isHudActive();
   }

   /**
    * Pairs with a NaN or a magnitude above 5 g are ignored.
    */
   public final void onHudGForce(double forwardG, double lateralG) {
      if (!Double.isNaN(forwardG) && !Double.isNaN(lateralG)) {
         if (!(Math.abs(forwardG) > 5.0D) && !(Math.abs(lateralG) > 5.0D)) {
            this.hudForwardG = forwardG;
            this.hudLateralG = lateralG;
            this.hudTime = SystemClock.elapsedRealtime();
            if (!this.hudLogged) {
               this.hudLogged = true;
               DiagnosticLog.log("GFORCE", "g from the HUD phone");
            }

            // While local samples are recent they drive the listener; otherwise each HUD pair is
            // posted to the main looper as a TimedRunnable carrying this instance and code 2.
            if (!this.hasRecentSamples() && this.gForceListener != null) {
               try {
                  // The handler is created on first use; any failure is swallowed so a HUD update
                  // never throws.
                  if (mainHandler == null) {
                     mainHandler = new Handler(Looper.getMainLooper());
                  }

                  mainHandler.post(new TimedRunnable(this, forwardG, lateralG, 2));
               } catch (Throwable e) {
               }
            }
         }
      }
   }

   /**
    * Returns a new array; a length under 1e-6 gives (0, 0, 1) instead of dividing by near zero, so
    * callers never see NaN.
    */
   public static float[] normalize(float[] vector) {
      double length = Math.sqrt((double)vector[0] * vector[0] + (double)vector[1] * vector[1] + (double)vector[2] * vector[2]);
      if (length < 1.0E-6D) {
         return new float[]{0.0F, 0.0F, 1.0F};
      } else {
         return new float[]{(float)((double)vector[0] / length), (float)((double)vector[1] / length), (float)((double)vector[2] / length)};
      }
   }

   /**
    * Only the call that raises the count from 0 looks up and attaches sensors; later calls just
    * increment.
    */
   public static void register(Context context) {
      int previous = registrationCount;
      registrationCount = previous + 1;
      if (previous <= 0) {
         try {
            sensorManager = (SensorManager)context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
               // 9: gravity, 10: linear acceleration, 1: accelerometer
               Sensor gravitySensor = sensorManager.getDefaultSensor(9);
               Sensor linearSensor = sensorManager.getDefaultSensor(10);
               Sensor accelSensor = sensorManager.getDefaultSensor(1);
               GForceSensor sensor = INSTANCE;
               boolean hasGravity;
               if (gravitySensor != null) {
                  hasGravity = true;
               } else {
                  hasGravity = false;
               }

               sensor.hasGravitySensor = hasGravity;
               if (gravitySensor != null) {
                  // Rate 1 is SensorManager.SENSOR_DELAY_GAME. The linear-acceleration sensor is
                  // preferred, and the raw accelerometer is attached only when it is absent.
                  sensorManager.registerListener(sensor, gravitySensor, 1);
               }

               if (linearSensor != null) {
                  sensorManager.registerListener(sensor, linearSensor, 1);
               } else if (accelSensor != null) {
                  sensorManager.registerListener(sensor, accelSensor, 1);
               }

               if (linearSensor == null && accelSensor == null) {
                  DiagnosticLog.log("GFORCE", "no accelerometer: g channels stay blank");
               }
            }
         } catch (Throwable e) {
            // The count stays raised after a failure, so no later register retries until
            // unregister brings it back to 0.
            Utils.logWithError("sensors: ", "GFORCE", e);
         }
      }

   }

   /**
    * Calls with nothing registered are ignored; the one that brings the count to 0 detaches the
    * listener.
    */
   public static void unregister() {
      GForceSensor sensor = INSTANCE;
      int count = registrationCount;
      if (count > 0) {
         count--;
         registrationCount = count;
         if (count <= 0) {
            try {
               if (sensorManager != null) {
                  sensorManager.unregisterListener(sensor);
               }
            } catch (Throwable e) {
            }

            // Clearing hasGForce makes the freshness checks false at once; clearing
            // linearAccelSeen lets the raw accelerometer path run after re-registration.
            sensor.hasGForce = false;
            sensor.linearAccelSeen = false;
         }
      }
   }

   /**
    * HUD value while the HUD is active, else NaN until a forward axis exists, else the smoothed
    * local value.
    */
   public final double getForwardG() {
      if (this.isHudActive()) {
         return this.hudForwardG;
      } else {
         return this.forwardWorld == null ? Double.NaN : this.longG;
      }
   }

   public final double getLateralG() {
      if (this.isHudActive()) {
         return this.hudLateralG;
      } else {
         return this.forwardWorld == null ? Double.NaN : this.latG;
      }
   }

   /**
    * True only with a forward axis and a local sample under 1 s old.
    */
   public final boolean hasRecentSamples() {
      return this.forwardWorld == null ? false : this.hasGForce && SystemClock.elapsedRealtime() - this.lastAccelTime < 1000L;
   }

   /**
    * HUD data counts for 1.5 s and only while local samples are not recent, so a working local
    * axis takes precedence.
    */
   public final boolean isHudActive() {
      return !this.hasRecentSamples() && SystemClock.elapsedRealtime() - this.hudTime < 1500L;
   }

   @Override
   public final void onAccuracyChanged(Sensor sensor, int accuracy) {
   }

   @Override
   public final void onSensorChanged(SensorEvent event) {
      int type = event.sensor.getType();
      if (type == 9) {
         this.gravity = normalize(event.values);
         // Tilt check: the acos input is clamped to [-1, 1] because float rounding can push the
         // dot product of two unit vectors just outside.
         if (this.savedGravity != null) {
            float[] saved = this.savedGravity;
            float[] current = this.gravity;
            float dot = saved[0] * current[0] + saved[1] * current[1] + saved[2] * current[2];
            if (Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, (double)dot)))) > 8.0D) {
               // More than 250 tilted gravity events in a row are needed to rebuild; any event
               // within 8° resets the count below.
               if (++this.tiltFrames > 250) {
                  this.tiltFrames = 0;
                  if (this.gravityAxisIndex < 0 || this.gravity == null) {
                     this.resetForwardAxis("the device moved in its mount");
                     return;
                  }

                  float[] forward = axisFromGravity(this.gravityAxisIndex, this.gravity);
                  if (forward == null) {
                     this.resetForwardAxis("the device turned on its side");
                     return;
                  }

                  // Rebuilds from the same device axis and the existing forwardX/Y, so the learned
                  // direction is kept and only the basis follows the new gravity.
                  this.updateForwardAxis(forward, cross(forward, this.gravity));
                  DiagnosticLog.log("GFORCE", "the device tilted: forward laid flat again");
                  return;
               }

               return;
            }
         }

         this.tiltFrames = 0;
      } else if (type == 10) {
         this.linearAccelSeen = true;
         this.onLinearAcceleration(event.values);
      } else {
         if (type != 1) {
            return;
         }

         // Raw accelerometer events are ignored once a linear-acceleration event has been seen.
         if (this.linearAccelSeen) {
            return;
         }

         float[] values = event.values;
         if (this.smoothedAccel == null) {
            this.smoothedAccel = (float[])values.clone();
         } else {
            for(int i = 0; i < 3; ++i) {
               float[] smoothed = this.smoothedAccel;
               // Low-pass with factor 0.005: each event moves the estimate 0.5% toward the
               // reading, so it settles on gravity over hundreds of events.
               smoothed[i] += (float)(0.005D * (double)(values[i] - smoothed[i]));
            }
         }

         // With a gravity sensor, its own reading stays in charge once present.
         if (this.gravity == null || !this.hasGravitySensor) {
            this.gravity = normalize(this.smoothedAccel);
         }

         float[] smoothed = this.smoothedAccel;
         // The linear part is raw minus the estimate; the first event yields zeros because the
         // estimate is a copy of it.
         this.onLinearAcceleration(new float[]{values[0] - smoothed[0], values[1] - smoothed[1], values[2] - smoothed[2]});
      }
   }

   public final void onLinearAcceleration(float[] accel) {
      float[] down = this.gravity;
      // Events are dropped until gravity is known.
      if (down == null) {
         return;
      }

      // Removes the component along gravity, leaving acceleration in the horizontal plane.
      double along = (double)(accel[0] * down[0] + accel[1] * down[1] + accel[2] * down[2]);
      double flatX = (double)accel[0] - along * (double)down[0];
      double flatY = (double)accel[1] - along * (double)down[1];
      double flatZ = (double)accel[2] - along * (double)down[2];
      // Locked because processHeading reads and clears these same sums under this lock.
      synchronized(this) {
         this.accumulator[0] += flatX;
         this.accumulator[1] += flatY;
         this.accumulator[2] += flatZ;
         ++this.sampleCount;
      }

      Math.sqrt(flatZ * flatZ + (flatY * flatY + flatX * flatX));
      double[] smoothed = this.smoothedLinear;
      double previous = smoothed[0];
      // Each component is blended with its previous value through Utils.lerp with weight 0.2.
      smoothed[0] = Utils.lerp(flatX, previous, 0.2D, previous);
      previous = smoothed[1];
      smoothed[1] = Utils.lerp(flatY, previous, 0.2D, previous);
      previous = smoothed[2];
      smoothed[2] = Utils.lerp(flatZ, previous, 0.2D, previous);
      float[] forward = this.forwardWorld;
      if (forward != null) {
         // projected onto the car axes and turned from m/s² into g
         double forwardG = (forward[0] * flatX + forward[1] * flatY + forward[2] * flatZ) / 9.80665D;
         float[] lateral = this.lateralWorld;
         double lateralG = (flatX * lateral[0] + flatY * lateral[1] + lateral[2] * flatZ) / 9.80665D;
         this.longG = Utils.lerp(forwardG, this.longG, 0.2D, this.longG);
         this.latG = Utils.lerp(lateralG, this.latG, 0.2D, this.latG);
         // Dispatches only with an axis; gap is ms since the previous dispatch, capped at 200, and
         // 0 on the first.
         DynoSampler listener = this.gForceListener;
         if (listener != null) {
            long now = SystemClock.elapsedRealtime();
            long last = this.lastDispatchTime;
            long gap;
            if (last != 0L) {
               gap = Math.min(200L, now - last);
            } else {
               gap = 0L;
            }

            this.lastDispatchTime = now;
            listener.recordSample(this.longG, this.latG, gap);
         }
      }

      // Marked even without an axis, so hasFreshGForce can be true while getForwardG still returns
      // NaN.
      this.hasGForce = true;
      this.lastAccelTime = SystemClock.elapsedRealtime();
   }

   // learns the forward direction by matching GPS speed and heading changes with the measured acceleration
   public final void processHeading(double speed, double heading, long time) {
      long elapsed = time - this.prevHeadingTime;
      // Windows must span at least 800 ms when both headings are known, else 150 ms. A shorter
      // non-negative gap returns with the sums untouched so they keep growing; a negative gap
      // restarts the baseline.
      if (elapsed < (!Double.isNaN(heading) && !Double.isNaN(this.prevHeading) ? 800 : 150)) {
         if (elapsed < 0L) {
            this.prevHeadingTime = time;
            this.prevSpeed = speed;
            this.prevHeading = heading;
            return;
         }
      } else {
         int count;
         double sumX;
         double sumY;
         double sumZ;
         // Reads and clears the sums in one locked step so no event is lost between the two.
         synchronized(this) {
            count = this.sampleCount;
            sumX = this.accumulator[0];
            sumY = this.accumulator[1];
            sumZ = this.accumulator[2];
            this.accumulator[2] = 0.0D;
            this.accumulator[1] = 0.0D;
            this.accumulator[0] = 0.0D;
            this.sampleCount = 0;
         }

         double lastSpeed = this.prevSpeed;
         double lastHeading = this.prevHeading;
         // The new reading becomes the baseline even when this window is rejected below.
         this.prevHeadingTime = time;
         this.prevSpeed = speed;
         this.prevHeading = heading;
         // Rejects gaps over 2.5 s, missing speed, fewer than 3 samples or unknown gravity; every
         // rejection also breaks the consecutive-window chain.
         if (Double.isNaN(speed) || Double.isNaN(lastSpeed) || elapsed > 2500L || count < 3 || this.gravity == null) {
            this.wasMoving = false;
            return;
         }

         // Below speed 2 at both ends the window counts as stopped.
         if (Math.max(speed, lastSpeed) < 2.0D) {
            this.wasMoving = false;
            return;
         }

         double seconds = (double)elapsed / 1000.0D;
         double longAccel = (speed - lastSpeed) / seconds;
         double latAccel;
         boolean turning;
         if (!Double.isNaN(heading) && !Double.isNaN(lastHeading)) {
            // Wraps the heading change into [-180, 180): from 350 to 10, (-340 % 360 + 540) % 360
            // - 180 = 20.
            double delta = ((heading - lastHeading) % 360.0D + 540.0D) % 360.0D - 180.0D;
            if (Math.min(speed, lastSpeed) >= 5.0D && Math.abs(delta) <= 60.0D) {
               // Turn rate times mean speed; 20° over 1 s at speeds 10 and 12 gives 0.349 × 11 ≈
               // 3.84.
               latAccel = Math.toRadians(delta) * ((speed + lastSpeed) / 2.0D) / seconds;
               turning = true;
            } else {
               // Heading changes at low speed or beyond 60° drop the window when over 15°; smaller
               // ones count as straight.
               if (Math.abs(delta) > 15.0D) {
                  this.wasMoving = false;
                  return;
               }

               turning = false;
               latAccel = 0.0D;
            }
         } else {
            turning = false;
            latAccel = 0.0D;
         }

         double magnitude = Math.hypot(longAccel, latAccel);
         // Combined acceleration under 1 is treated as too weak to learn from.
         if (magnitude < 1.0D) {
            this.wasMoving = false;
            return;
         }

         double dirX = longAccel / magnitude;
         double dirY = latAccel / magnitude;
         boolean steady;
         if (this.wasMoving) {
            // Steady when this direction lies within 45° of the previous window's (dot product at
            // least cos 45° ≈ 0.707); only steady windows are learned from.
            steady = this.prevDirY * dirY + this.prevDirX * dirX >= Math.cos(Math.toRadians(45.0D));
         } else {
            steady = false;
         }

         this.prevDirX = dirX;
         this.prevDirY = dirY;
         this.wasMoving = true;
         if (steady) {
            // Picks, once, the device axis with the smallest gravity component, the most
            // horizontal one.
            if (this.gravityAxisIndex < 0) {
               float[] down = this.gravity;
               int axis = 0;
               for(int i = 1; i < 3; ++i) {
                  if (Math.abs(down[i]) < Math.abs(down[axis])) {
                     axis = i;
                  }
               }

               this.gravityAxisIndex = axis;
            }

            float[] forward = axisFromGravity(this.gravityAxisIndex, this.gravity);
            if (forward == null) {
               this.resetForwardAxis("the device turned on its side");
               return;
            }

            float[] side = cross(forward, this.gravity);
            // Mean horizontal acceleration over the window, split onto the reference axis and its
            // side vector.
            double meanX = sumX / (double)count;
            double meanY = sumY / (double)count;
            double meanZ = sumZ / (double)count;
            double alongForward = forward[0] * meanX + forward[1] * meanY + forward[2] * meanZ;
            double alongSide = meanX * side[0] + meanY * side[1] + meanZ * side[2];
            double measured = Math.hypot(alongForward, alongSide);
            // In turns, windows whose measured magnitude is below 0.4 or above 2.5 times the GPS
            // magnitude are skipped.
            if (!turning || !(measured < 0.4D * magnitude) && !(measured > magnitude * 2.5D)) {
               // Measured vector times the conjugate of (longAccel, latAccel): its angle is
               // measured minus GPS direction, giving the car's forward direction in the (forward,
               // side) basis, weighted by both magnitudes.
               double headingX = alongSide * latAccel + alongForward * longAccel;
               double headingY = alongSide * longAccel - alongForward * latAccel;
               double headingLength = Math.hypot(headingX, headingY);
               if (!(headingLength < 1.0E-9D)) {
                  if (turning) {
                     this.hasLateralMotion = true;
                  }

                  if (turning && this.forwardWorld != null) {
                     double currentX = this.forwardX;
                     double currentY = this.forwardY;
                     // Signed angle between this estimate and the current forward; above 30° it
                     // counts as a disagreement.
                     if (Math.abs(Math.toDegrees(Math.atan2(headingY * currentX - headingX * currentY, currentY * headingY + currentX * headingX))) > 30.0D) {
                        // Disagreements more than 5 s apart start a fresh count.
                        if (this.turnCount > 0 && time - this.lastTurnTime > 5000L) {
                           this.turnSumY = 0.0D;
                           this.turnSumX = 0.0D;
                           this.turnCount = 0;
                        }

                        double totalX = this.turnSumX = headingX / headingLength + this.turnSumX;
                        double totalY = this.turnSumY += headingY / headingLength;
                        int turns = ++this.turnCount;
                        this.lastTurnTime = time;
                        // Re-aligns after 3 or more disagreements whose unit vectors mostly agree
                        // (resultant at least 0.85 per sample) and lie under 150° from the current
                        // forward.
                        if (turns >= 3 && Math.hypot(totalX, totalY) >= (double)this.turnCount * 0.85D) {
                           double turnX = this.turnSumX;
                           double turnY = this.turnSumY;
                           double oldX = this.forwardX;
                           double oldY = this.forwardY;
                           if (Math.abs(Math.toDegrees(Math.atan2(turnY * oldX - turnX * oldY, turnY * oldY + oldX * turnX))) < 150.0D) {
                              // The new forward is the summed turn direction scaled by this
                              // window's weight.
                              this.forwardX = this.turnSumX * headingLength;
                              this.forwardY = this.turnSumY * headingLength;
                              this.turnSumY = 0.0D;
                              this.turnSumX = 0.0D;
                              this.turnCount = 0;
                              DiagnosticLog.log("GFORCE", "the device turned: forward re-aligned");
                              this.updateForwardAxis(forward, side);
                              return;
                           }
                        }
                     } else {
                        // An agreeing turn, or any straight window, clears the disagreement count.
                        this.turnSumY = 0.0D;
                        this.turnSumX = 0.0D;
                        this.turnCount = 0;
                     }
                  } else {
                     this.turnSumY = 0.0D;
                     this.turnSumX = 0.0D;
                     this.turnCount = 0;
                  }

                  double decay;
                  // Older estimates fade faster in turns (0.9) than on straights (0.985).
                  if (turning) {
                     decay = 0.9D;
                  } else {
                     decay = 0.985D;
                  }

                  this.forwardX = this.forwardX * decay + headingX;
                  this.forwardY = this.forwardY * decay + headingY;
                  // Builds the axis after 4 accepted windows once a turn was seen, else 6;
                  // forwardSamples is not reset, so each later accepted window rebuilds it.
                  if (++this.forwardSamples >= (this.hasLateralMotion ? 4 : 6)) {
                     this.updateForwardAxis(forward, side);
                     return;
                  }
               }
            }
         }
      }

   }

   /**
    * Drops the learned axis and all learning state so processHeading starts over; gravity and the
    * smoothed values are kept.
    */
   public final void resetForwardAxis(String reason) {
      this.savedGravity = null;
      this.lateralWorld = null;
      this.forwardWorld = null;
      this.forwardSamples = 0;
      this.tiltFrames = 0;
      this.forwardY = 0.0D;
      this.forwardX = 0.0D;
      this.gravityAxisIndex = -1;
      this.turnSumY = 0.0D;
      this.turnSumX = 0.0D;
      this.turnCount = 0;
      this.wasMoving = false;
      this.hasLateralMotion = false;
      DiagnosticLog.log("GFORCE", "forward axis lost: ".concat(reason));
   }

   public final void updateForwardAxis(float[] forward, float[] side) {
      double length = Math.hypot(this.forwardX, this.forwardY);
      // The axis stays unchanged while forwardX/Y has zero length.
      if (length < 1.0E-9D) {
         return;
      } else {
         float unitX = (float)(this.forwardX / length);
         float unitY = (float)(this.forwardY / length);
         // Maps the 2-D forward direction back into device coordinates through the reference axis
         // and side vectors.
         this.forwardWorld = normalize(new float[]{forward[0] * unitX + side[0] * unitY, forward[1] * unitX + side[1] * unitY, unitX * forward[2] + unitY * side[2]});
         this.lateralWorld = cross(this.forwardWorld, this.gravity);
         // Saved as the reference for the tilt check in onSensorChanged.
         this.savedGravity = this.gravity;
      }
   }
}
