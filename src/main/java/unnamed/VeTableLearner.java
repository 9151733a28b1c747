/*
 * Learns corrections for a VE table, laid out on rpm and load axes, from a stream of engine
 * readings and an oxygen sensor. Each update call adds a HistorySample and fetches the
 * interpolated state from one exhaust delay earlier. It then runs a fixed chain of gates that ends
 * in exactly one SkipReason; when the sample passes, its correction ratio is folded into weighted
 * running statistics for up to four surrounding cells. applyUpdates turns cells whose statistics
 * have settled into step-limited, clamped and curve-mapped values in currentVe, and sets converged
 * once too much of the table has moved away from snapshotVe. baseVe holds the starting table and
 * snapshotVe the last committed one, and the remaining methods count, compare or pick cells from
 * these grids.
 */
package unnamed;

import cc.mibevo.dashforge.SkipReason;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every grid is indexed [load][rpm], while every method takes the rpm index first, as (r, l);
 * swapping the two reads the wrong cell, or goes out of bounds when the axes differ in length.
 */
public final class VeTableLearner {
   /**
    * Raw HistorySample objects in time order. They are kept to the last three seconds (always at
    * least two entries), and the list is emptied whenever a new reading arrives more than 0.5 s
    * after the newest one.
    */
   public final ArrayList history = new ArrayList();
   /**
    * Time of the previous update; negative infinity before the first call, which makes the first
    * decay step in update zero.
    */
   public double lastTime = Double.NEGATIVE_INFINITY;
   /**
    * Time from which the engine counts as running; NaN while it is stopped or has not yet been
    * seen running. It is copied into every sample, so delayed lookups see the value in force at
    * their own time.
    */
   public double warmupStart = Double.NaN;
   /**
    * Time rpm first fell to 400 or below during the current stop; NaN while rpm is above 400.
    */
   public double rampStart = Double.NaN;
   /**
    * Set once the engine has been stopped for 0.5 s or readings have paused for over 20 s; from
    * then on, warmupStart is taken as the current time instead of being backdated.
    */
   public boolean restarted;
   /**
    * Counts of update results, one slot per SkipReason ordinal, raised by one on every update.
    */
   public final long[] stateCounts = new long[SkipReason.values().length];
   /**
    * Times a sample fell outside a configured window, one slot per WarningType ordinal.
    */
   public final long[] regionCounts = new long[WarningType.values().length];
   /**
    * Most recent out-of-window value per WarningType; NaN for types never seen.
    */
   public final double[] regionValues;
   /**
    * While the current time is before this, update rejects samples as PAUSED and applyUpdates
    * writes nothing; update only ever moves it later.
    */
   public double pauseUntil;
   /**
    * Rpm, load, correction ratio and delay in milliseconds of the last sample that was used; all
    * four stay NaN until a sample is used.
    */
   public double anchorRpm;
   public double anchorLoad;
   public double anchorCorrection;
   public double anchorDelay;
   /**
    * Holds u.coolant from the latest update; isColdCondition compares it with minCoolant.
    */
   public double lambdaReading;
   /**
    * Holds u.baro from the latest update, read by isColdCondition.
    */
   public double auxReading;
   /**
    * Code of the last pause that update set; -1 until one is set.
    */
   public int pauseReason;
   /**
    * Exponentially decayed count of recent skip reasons, with a 10 s time constant, cleared
    * whenever a sample is used; dominantSkipReason reads it.
    */
   public final double[] stateWeights;
   /**
    * The same decayed count per WarningType, raised only when the skip reason is WINDOW.
    */
   public final double[] regionWeights;
   /**
    * Last distinct sensor reading and the time it first appeared. A reading that repeats within
    * 1e-4 keeps both values and only raises stableCount.
    */
   public double lastLambda;
   public double lastLambdaTime;
   /**
    * Time of the latest wideband fault flag; update skips samples for one second after it.
    */
   public double lastFaultTime;
   /**
    * Time the reading was last judged railed; update skips samples for one second after it.
    */
   public double lastSteadyTime;
   /**
    * Window type of the most recent out-of-window sample; null until one occurs.
    */
   public WarningType lastRegion;
   /**
    * [r, l] pairs that applyUpdates has auto-locked, appended in the order they were locked.
    */
   public final ArrayList forcedCells;
   /**
    * The bracketing searches in update and in interpFraction treat both axes as ascending.
    */
   public final float[] rpmAxis;
   public final float[] loadAxis;
   public final LearnerConfig config;
   public final ExhaustDelayModel delayModel;
   /** The run's settings as the auto-tune dialogs edit them. */
   public AutoTuneState state = new AutoTuneState();
   /**
    * Maps a clamped target to the value a cell will actually take. When it returns the current
    * value unchanged, applyUpdates searches it for the nearest value that does move.
    */
   public final DoubleMapper correctionCurve;
   /**
    * Absolute bounds on any learned cell value, applied after the percentage limits; NaN disables
    * either bound.
    */
   public final double minCorrection;
   public final double maxCorrection;
   /**
    * Volatile, so each read sees the most recently assigned array. [0] and [1] are read as the low
    * and high ends; a null array or NaN low end falls back to the target-ratio test for railing.
    */
   public volatile float[] afrRange;
   public final int rpmCount;
   public final int loadCount;
   /**
    * Starting table; every percentage limit and every "changed" test is measured against it.
    */
   public final double[][] baseVe;
   /**
    * Live table that learning writes.
    */
   public final double[][] currentVe;
   /**
    * Cells locked by auto-lock; these and excludedCells together make isCellLocked true.
    */
   public final boolean[][] lockedCells;
   /**
    * Cells marked by an exclude event in update; they are treated as locked.
    */
   public final boolean[][] excludedCells;
   /**
    * Per-cell statistics of the observed correction ratios.
    */
   public final SampleStats[][] cells;
   /**
    * Committed table that applyUpdates measures convergence against; resetSnapshot refreshes it
    * from currentVe.
    */
   public final double[][] snapshotVe;
   /**
    * Multiplies the blend weight added to SampleStats.weight. It scales how fast cells reach the
    * convergence weight without affecting their mean.
    */
   public double gain = 1.0D;
   /**
    * Seconds of updates since the last used sample, each step capped at 0.5 s; dominantSkipReason
    * returns nothing below 25.
    */
   public double elapsed;
   /**
    * When true, a cell changed by applyUpdates stays settling with no deadline until limitSettle
    * sets one.
    */
   public boolean holdChanged;
   /**
    * Once true, applyUpdates changes nothing until resetSnapshot or commit clears it.
    */
   public boolean converged;
   /**
    * Number of consecutive updates whose reading matched lastLambda within 1e-4.
    */
   public int stableCount;
   /**
    * When true, a sample is rejected if the idle flag was set within a second before or after it,
    * even outside the idle zone.
    */
   public boolean idle;
   /**
    * Removes idle-region cells from isCandidate.
    */
   public boolean idleLocked;

   /**
    * Copies veData into the base, live and snapshot grids, so veData needs at least
    * loadAxis.length rows of rpmAxis.length values. Every cell starts with total NaN, which keeps
    * isCellStable false until the cell converges or is applied. Every cell also starts with
    * lastValue at negative infinity, so no cell starts out settling.
    */
   public VeTableLearner(float[] rpmAxis, float[] loadAxis, double[][] veData, LearnerConfig config, ExhaustDelayModel delayModel, DoubleMapper correctionCurve, double minCorr, double maxCorr, float[] afrRange) {
      this.regionValues = new double[WarningType.values().length];
      Arrays.fill(this.regionValues, Double.NaN);
      this.pauseUntil = Double.NEGATIVE_INFINITY;
      this.anchorRpm = Double.NaN;
      this.anchorLoad = Double.NaN;
      this.anchorCorrection = Double.NaN;
      this.anchorDelay = Double.NaN;
      this.lambdaReading = Double.NaN;
      this.auxReading = Double.NaN;
      this.pauseReason = -1;
      this.stateWeights = new double[SkipReason.values().length];
      this.regionWeights = new double[WarningType.values().length];
      this.lastLambda = Double.NaN;
      this.lastLambdaTime = Double.NaN;
      this.lastFaultTime = Double.NEGATIVE_INFINITY;
      this.lastSteadyTime = Double.NEGATIVE_INFINITY;
      this.forcedCells = new ArrayList();
      this.rpmAxis = rpmAxis;
      this.loadAxis = loadAxis;
      this.config = config;
      this.delayModel = delayModel;
      this.correctionCurve = correctionCurve;
      this.minCorrection = minCorr;
      this.maxCorrection = maxCorr;
      this.afrRange = afrRange;
      this.rpmCount = rpmAxis.length;
      this.loadCount = loadAxis.length;
      this.baseVe = new double[this.loadCount][this.rpmCount];
      this.currentVe = new double[this.loadCount][this.rpmCount];
      this.lockedCells = new boolean[this.loadCount][this.rpmCount];
      this.excludedCells = new boolean[this.loadCount][this.rpmCount];
      this.cells = new SampleStats[this.loadCount][this.rpmCount];
      this.snapshotVe = new double[this.loadCount][this.rpmCount];

      for(int l = 0; l < this.loadCount; ++l) {
         for(int ri = 0; ri < this.rpmCount; ++ri) {
            this.baseVe[l][ri] = veData[l][ri];
            this.currentVe[l][ri] = veData[l][ri];
            this.snapshotVe[l][ri] = veData[l][ri];
            SampleStats cell = new SampleStats();
            cell.total = Double.NaN;
            cell.lastValue = Double.NEGATIVE_INFINITY;
            this.cells[l][ri] = cell;
         }
      }

   }

   /**
    * Half of the wider gap to a neighbouring axis point. An end point has only its inner gap, and
    * a one-point axis gives 0. For axis 500, 1000, 2000 at index 1 the result is max(500, 1000) /
    * 2 = 500.
    */
   public static double halfCellSpan(int idx, float[] axis) {
      return Math.max(idx > 0 ? (double)(axis[idx] - axis[idx - 1]) : 0.0D, idx < axis.length - 1 ? (double)(axis[idx + 1] - axis[idx]) : 0.0D) / 2.0D;
   }

   /**
    * Fraction of the way value lies from axis[lo] to axis[lo + 1], clamped to 0..1. It is 0 at the
    * last index or across a zero or negative gap. For axis 1000, 2000 and value 1250 it is 0.25.
    */
   public static double interpFraction(float[] axis, int lo, double value) {
      if (lo >= axis.length - 1) {
         return 0.0D;
      } else {
         double start = (double)axis[lo];
         double dx = (double)axis[lo + 1] - start;
         return dx <= 0.0D ? 0.0D : Math.max(0.0D, Math.min(1.0D, (value - start) / dx));
      }
   }

   /**
    * If either side is NaN, the other is returned unchanged, so a NaN result needs both sides to
    * be NaN; otherwise both go to Utils.lerp with fraction t.
    */
   public static double blendIgnoringNaN(double v0, double v1, double t) {
      if (Double.isNaN(v0)) {
         return v1;
      } else {
         return Double.isNaN(v1) ? v0 : Utils.lerp(v1, v0, t, v0);
      }
   }

   /**
    * Returns the bound each window type is checked against. It uses the same fallbacks to the axis
    * ends as update's window checks when the configured upper values are NaN. Any other type, IAT
    * among them, gets 8.0, the same width update allows around 100 for iat.
    */
   public static double regionLimit(WarningType type, LearnerConfig config, float[] rpmAxis, float[] loadAxis) {
      switch (type) {
         case HOT:
            return config.maxCoolant;
         case RPM_LOW:
            return config.minRpm;
         case RPM_HIGH:
            return Double.isNaN(config.maxRpmUpper) ? (double)rpmAxis[rpmAxis.length - 1] : config.maxRpmUpper;
         case LOAD_LOW:
            return Double.isNaN(config.minLoadUpper) ? (double)loadAxis[0] : config.minLoadUpper;
         case LOAD_HIGH:
            return Double.isNaN(config.maxLoadUpper) ? (double)loadAxis[loadAxis.length - 1] : config.maxLoadUpper;
         case TPS_LOW:
            return config.minTps;
         case TPS_HIGH:
            return config.maxTps;
         default:
            return 8.0D;
      }
   }

   /**
    * Weight a cell must accumulate before it counts as converged. Idle-region cells need twice
    * minSamples, so minSamples 5 means 10.
    */
   public final int cellDelay(int r, int l) {
      return this.isIdleRegion(r, l) ? this.config.minSamples * 2 : this.config.minSamples;
   }

   public final void setCurrentVe(int r, int l, double value) {
      this.currentVe[l][r] = value;
   }

   /**
    * Bounds a proposed value by those of its four edge neighbours that have already moved from
    * baseVe. Each moved neighbour allows 88% to 112% of its current value, and the bands are
    * intersected. Unmoved or missing neighbours impose nothing, so with none moved raw comes back
    * as is.
    */
   public final double clampToNeighbors(int r, int l, double curr, double raw) {
      int[][] neighbors = new int[][]{{r - 1, l}, {r + 1, l}, {r, l - 1}, {r, l + 1}};
      double min = Double.NEGATIVE_INFINITY;
      double max = Double.POSITIVE_INFINITY;

      for(int i = 0; i < 4; ++i) {
         int nr = neighbors[i][0];
         int nl = neighbors[i][1];
         if (nr >= 0 && nl >= 0 && nr < this.rpmCount && nl < this.loadCount && !(Math.abs(this.currentVe[nl][nr] - this.baseVe[nl][nr]) < 1.0E-9D)) {
            min = Math.max(min, 0.88D * this.currentVe[nl][nr]);
            max = Math.min(max, 1.12D * this.currentVe[nl][nr]);
         }
      }

      // Neighbour bands that do not overlap leave the cell where it is.
      if (min > max) {
         return curr;
      } else if (curr >= min && curr <= max) {
         return Math.max(min, Math.min(max, raw));
      } else {
         // If curr is outside the band, raw may move toward it but stops at its near edge and
         // never ends further out than curr. With band 88..112 and curr 80, raw 95 gives 88 and
         // raw 70 gives 80.
         return curr < min ? Math.min(Math.max(curr, raw), min) : Math.max(Math.min(curr, raw), max);
      }
   }

   // Proposes new values for changed cells from a weighted 3x3 neighbourhood average.
   public final ArrayList smoothedUpdates() {
      // Returns [r, l, value] triples and leaves the table untouched; only unlocked cells that
      // have already moved from baseVe are considered.
      ArrayList list = new ArrayList();

      for(int l = 0; l < this.loadCount; ++l) {
         for(int r = 0; r < this.rpmCount; ++r) {
            if (!this.isCellLocked(r, l) && !(Math.abs(this.currentVe[l][r] - this.baseVe[l][r]) < 1.0E-9D)) {
               double sum = 0.0D;
               double weightTotal = 0.0D;

               for(int dl = -1; dl <= 1; ++dl) {
                  for(int dr = -1; dr <= 1; ++dr) {
                     int nr = r + dr;
                     int nl = l + dl;
                     if (nr >= 0 && nl >= 0 && nr < this.rpmCount && nl < this.loadCount) {
                        double w;
                        if (dr == 0 && dl == 0) {
                           // The cell itself weighs 4, edge neighbours 2 and corners 1, so an
                           // interior cell's total weight is 16. At the table border, missing
                           // neighbours simply drop out of both sums.
                           w = 4.0D;
                        } else {
                           w = dr != 0 && dl != 0 ? 1.0D : 2.0D;
                        }

                        sum = this.currentVe[nl][nr] * w + sum;
                        weightTotal += w;
                     }
                  }
               }

               // The average goes through the same percentage and absolute limits as learned
               // values, then through the curve; cells whose mapped value would not move are left
               // out.
               double target = this.clampCorrection(r, l, this.baseVe[l][r], sum / weightTotal);
               double mapped = this.correctionCurve.apply(target);
               if (Math.abs(mapped - this.currentVe[l][r]) > 1.0E-9D) {
                  list.add(new double[]{(double)r, (double)l, mapped});
               }
            }
         }
      }

      return list;
   }

   // Writes converged cell corrections into the table and returns the changed cells.
   public final ArrayList applyUpdates(double now) {
      // Only changed cells are returned, as [r, l]; the list is empty while converged or paused.
      ArrayList list = new ArrayList();
      if (!this.converged && !(now < this.pauseUntil)) {
         LearnerConfig config = this.config;
         // gainLevel is clamped to 0..4 and picks the rate from GAIN_FACTORS.
         int level = Math.max(0, Math.min(4, config.gainLevel));
         double rate = LearnerConfig.GAIN_FACTORS[level];

         for(int l = 0; l < this.loadCount; ++l) {
            for(int r = 0; r < this.rpmCount; ++r) {
               // Only unlocked cells whose statistics have converged take a step.
               if (!this.isCellLocked(r, l) && this.isCellConverged(r, l)) {
                  SampleStats cell = this.cells[l][r];
                  // total keeps the applied mean for isCellStable after the statistics are zeroed
                  // below.
                  cell.total = cell.mean;
                  int hits;
                  // stableHits counts consecutive applies whose mean lies within config.wideband
                  // percent of 1. With wideband 2, a mean of 1.015 (1.5%) counts, and a mean of
                  // 1.03 resets the count to 0.
                  if (Math.abs(cell.total - 1.0D) * 100.0D <= config.wideband + 1.0E-9D) {
                     hits = cell.stableHits + 1;
                  } else {
                     hits = 0;
                  }

                  cell.stableHits = hits;
                  // With autoLock on, the second consecutive in-band apply locks the cell after
                  // this final step.
                  boolean lockCell = config.autoLock && hits >= 2;
                  double current = this.currentVe[l][r];
                  double base = this.baseVe[l][r];
                  double proposed = cell.mean * current;
                  int count = cell.count;
                  double confidence;
                  if (count > 0) {
                     // confidence is twice the average per-sample weight, capped at 1. At gain 1,
                     // an average blend share of 0.5 or more gives full confidence.
                     confidence = Math.min(1.0D, cell.weight * 2.0D / (double)count);
                  } else {
                     confidence = 1.0D;
                  }

                  // The step moves toward mean times current, scaled by confidence and rate.
                  // Current 50, mean 1.04, confidence 1 and rate 0.5 give (52 - 50) * 0.5 = 1.
                  double step = (proposed - current) * (confidence * rate);
                  // The step is capped at maxStepPct percent of current, halved in the idle
                  // region. maxStepPct 3 at current 50 allows 1.5, or 0.75 at idle.
                  double maxStep = config.maxStepPct * current / 100.0D * (this.isIdleRegion(r, l) ? 0.5D : 1.0D);
                  double minStep = -maxStep;
                  double limitedStep = Math.max(minStep, Math.min(maxStep, step));
                  double carry = cell.carry;
                  // A carry left from earlier steps is dropped when it points against the new
                  // step.
                  if (carry != 0.0D && Math.signum(carry) != Math.signum(limitedStep)) {
                     cell.carry = 0.0D;
                  }

                  // The remainder carried from earlier applies is added and the sum capped again,
                  // so one apply never moves more than maxStep before mapping.
                  double pending = cell.carry + limitedStep;
                  double limitedPending = Math.max(minStep, Math.min(maxStep, pending));
                  // Neighbour limits apply first, then the percentage and absolute limits against
                  // base.
                  double target = this.clampCorrection(r, l, base, this.clampToNeighbors(r, l, current, current + limitedPending));
                  DoubleMapper curve = this.correctionCurve;
                  double mapped = curve.apply(target);
                  if (Math.abs(mapped - current) < 1.0E-9D) {
                     // The mapped value did not move: search for the nearest value the curve can reach.
                     double probe = Math.signum(pending) * 1000000.0D + current - current;
                     double sign = Math.signum(probe);
                     double hi = Math.abs(probe);
                     double reachable;
                     if (Math.abs(curve.apply(sign * hi + current) - current) < 1.0E-9D) {
                        reachable = Double.NaN;
                     } else {
                        double lo = 0.0D;

                        // Forty halvings of the offset leave hi as the smallest offset found that
                        // still changes the mapped value, so reachable is the nearest curve value
                        // in that direction.
                        for(int it = 0; it < 40; ++it) {
                           double mid = (lo + hi) / 2.0D;
                           if (Math.abs(curve.apply(sign * mid + current) - current) < 1.0E-9D) {
                              lo = mid;
                           } else {
                              hi = mid;
                           }
                        }

                        reachable = curve.apply(sign * hi + current);
                     }

                     double gap;
                     if (Double.isNaN(reachable)) {
                        gap = 0.0D;
                     } else {
                        gap = Math.abs(reachable - current);
                     }

                     double pendingSign = Math.signum(pending);
                     // pending is kept as carry, but no larger than the bigger of maxStep and the
                     // gap to reachable.
                     double newCarry = cell.carry = Math.min(Math.abs(pending), Math.max(maxStep, gap)) * pendingSign;
                     // A gap wider than maxStep is jumped in one go once the carry covers half of
                     // it. A smaller gap is taken once the carry covers half of it, and only the
                     // gap's actual size is taken from the carry. In both cases reachable must
                     // come back unchanged through the neighbour, base and curve limits.
                     if (gap > maxStep && Math.abs(newCarry) >= gap / 2.0D) {
                        if (Math.abs(curve.apply(this.clampCorrection(r, l, base, this.clampToNeighbors(r, l, current, reachable))) - reachable) < 1.0E-9D) {
                           cell.carry = 0.0D;
                           mapped = reachable;
                        }
                     } else if (gap > 0.0D && gap <= maxStep && Math.abs(cell.carry) >= gap / 2.0D && Math.abs(curve.apply(this.clampCorrection(r, l, base, this.clampToNeighbors(r, l, current, reachable))) - reachable) < 1.0E-9D) {
                        cell.carry -= reachable - current;
                        mapped = reachable;
                     }
                  } else {
                     // When the mapped value moved, the carry keeps only what the curve rounded
                     // away (target minus mapped). If the limits cut the move short of
                     // limitedPending, the carry is dropped instead.
                     cell.carry = Math.abs(target - current) < Math.abs(limitedPending) - 1.0E-9D ? 0.0D : target - mapped;
                  }

                  if (lockCell) {
                     this.lockedCells[l][r] = true;
                     this.forcedCells.add(new int[]{r, l});
                  }

                  // Statistics restart from zero, so the cell must collect its full weight again
                  // before its next step; stableHits, carry and total are kept.
                  cell.weightSum = 0.0D;
                  cell.mean = 0.0D;
                  cell.sumSquaredDiff = 0.0D;
                  cell.count = 0;
                  cell.weight = 0.0D;
                  if (!(Math.abs(mapped - current) < 1.0E-9D)) {
                     this.currentVe[l][r] = mapped;
                     // The cell settles for 0.3 s, or indefinitely with holdChanged, before update
                     // feeds it again.
                     this.cells[l][r].lastValue = this.holdChanged ? Double.POSITIVE_INFINITY : now + 0.3D;
                     list.add(new int[]{r, l});
                  }
               }
            }
         }

         // Counts cells that differ from the snapshot and sums their percentage change; cells with
         // a zero snapshot value are left out.
         int changed = 0;
         double sumPct = 0.0D;

         for(int l = 0; l < this.loadCount; ++l) {
            for(int r = 0; r < this.rpmCount; ++r) {
               if (!(Math.abs(this.currentVe[l][r] - this.snapshotVe[l][r]) < 1.0E-9D)) {
                  double reference = this.snapshotVe[l][r];
                  if (reference != 0.0D) {
                     ++changed;
                     sumPct += Math.abs(this.currentVe[l][r] / reference - 1.0D) * 100.0D;
                  }
               }
            }
         }

         // converged is set when more than maxChangedCells cells moved, or when at least 10 moved
         // by over 8% on average; 12 cells totalling 120% average 10% and set it. The cells
         // changed by this call are returned either way.
         if (changed <= config.maxChangedCells && (changed < 10 || !(sumPct / (double)changed > 8.0D))) {
            return list;
         } else {
            this.converged = true;
            return list;
         }
      } else {
         return list;
      }
   }

   /**
    * Feeds one set of readings, with all times in seconds. The new sample is added to history
    * before the delayed lookup, so a zero delay can return the current sample itself.
    */
   public final void update(UpdateSettings u) {
      // These fields just take the latest coolant and baro readings.
      this.lambdaReading = u.coolant;
      this.auxReading = u.baro;
      double prevTime = this.lastTime;
      // A gap of over 0.5 s since the newest sample empties history. A gap of over 20 s since the
      // previous call also forgets warm-up and counts as a restart.
      HistorySample newest = this.history.isEmpty() ? null : (HistorySample)this.history.get(this.history.size() - 1);
      if (newest != null && u.time - newest.time > 0.5D) {
         this.history.clear();
         if (u.time - this.lastTime > 20.0D) {
            this.warmupStart = Double.NaN;
            this.rampStart = Double.NaN;
            this.restarted = true;
         }

         // With no previous sample, the carried event times below start again from negative
         // infinity.
         newest = null;
      }

      this.lastTime = u.time;
      HistorySample s = new HistorySample();
      s.time = this.lastTime;
      s.rpm = u.rpm;
      s.load = u.load;
      s.afr = u.afr;
      s.tps = u.tps;
      s.coolant = u.coolant;
      s.baro = u.baro;
      s.iat = u.iat;
      s.idleOn = u.idleOn;
      s.warm = u.warm;
      // A missing or non-positive scale counts as 100%.
      s.scalePct = u.scalePct > 0.0D ? u.scalePct : 100.0D;
      s.targetLambda = u.targetLambda;
      s.targetAfr = u.targetAfr;
      s.weightA = u.weightA;
      s.weightB = u.weightB;
      s.cold = u.cold;
      s.atLimit = u.atLimit;
      // Each carried time is set to now when its flag is on in this call, and is otherwise copied
      // from the previous sample. lastFaultAt follows cold, lastSteadyAt follows idleOn,
      // lastIdleAt follows accelEnrich and lastOverrunAt follows overrun.
      s.lastFaultAt = s.cold ? u.time : (newest != null ? newest.lastFaultAt : Double.NEGATIVE_INFINITY);
      s.lastSteadyAt = s.idleOn ? u.time : (newest != null ? newest.lastSteadyAt : Double.NEGATIVE_INFINITY);
      s.blocked = u.blockedPrimary || u.blockedSecondary || u.blockedTertiary;
      s.lastIdleAt = u.accelEnrich ? u.time : (newest != null ? newest.lastIdleAt : Double.NEGATIVE_INFINITY);
      s.lastOverrunAt = u.overrun ? u.time : (newest != null ? newest.lastOverrunAt : Double.NEGATIVE_INFINITY);
      double weightScale = 1.0D;
      // Above 400 rpm the engine counts as running. The first warmupStart is backdated by
      // max(afterStartDelay, 30) + 1 seconds, so the 30 s and afterStartDelay waits are already
      // met; afterStartDelay 20 gives now − 31. After a restart, warmupStart is the current time.
      // A NaN rpm takes neither branch and leaves this state unchanged.
      if (u.rpm > 400.0D) {
         this.rampStart = Double.NaN;
         if (Double.isNaN(this.warmupStart)) {
            this.warmupStart = !this.restarted ? u.time - Math.max(this.config.afterStartDelay, 30.0D) - 1.0D : u.time;
         }
      } else if (u.rpm <= 400.0D) {
         if (Double.isNaN(this.rampStart)) {
            this.rampStart = u.time;
         }

         // Only 0.5 s spent continuously at or below 400 rpm counts as a stop; shorter dips keep
         // warmupStart.
         if (u.time - this.rampStart >= 0.5D) {
            this.warmupStart = Double.NaN;
            this.restarted = true;
         }
      }

      s.warmupStart = this.warmupStart;
      this.history.add(s);

      // Drops samples older than three seconds but always keeps two, so historyAt can reach back
      // about three seconds.
      while(this.history.size() > 2 && ((HistorySample)this.history.get(0)).time < u.time - 3.0D) {
         this.history.remove(0);
      }

      // An exclude event pauses learning for 10 s and marks the nearest cell as excluded, which
      // locks it.
      if (u.excludeEvent) {
         this.pauseUntil = Math.max(this.pauseUntil, u.time + 10.0D);
         this.pauseReason = 367;
         int[] cellsAt = this.cellIndexOf(u.rpm, u.load);
         if (cellsAt != null) {
            this.excludedCells[cellsAt[1]][cellsAt[0]] = true;
         }
      }

      // A NaN maxATime disables this pause.
      if (!Double.isNaN(this.config.maxATime) && u.monitoredValue > this.config.maxATime) {
         this.pauseUntil = Math.max(this.pauseUntil, u.time + 10.0D);
         this.pauseReason = 368;
      }

      // A positive wideband reading takes precedence over o2Reading.
      boolean hasWb = u.widebandLambda > 0.0D;
      double observed = hasWb ? u.widebandLambda : u.o2Reading;
      // A reading that stays unchanged at the edge of its range counts as a railed sensor.
      boolean railed;
      // A missing or non-positive reading resets the railed tracking.
      if (!(observed > 0.0D)) {
         this.lastLambda = Double.NaN;
         this.stableCount = 0;
         this.lastLambdaTime = Double.NaN;
         railed = false;
      } else {
         if (Math.abs(observed - this.lastLambda) < 1.0E-4D) {
            ++this.stableCount;
         } else {
            this.stableCount = 1;
            this.lastLambda = observed;
            this.lastLambdaTime = u.time;
         }

         // A reading counts as railed only after three identical consecutive readings spanning at
         // least 0.5 s that sit at an edge. For wideband, the edges lie just inside 0.68 and 1.36.
         if (this.stableCount >= 3 && u.time - this.lastLambdaTime >= 0.5D) {
            if (hasWb) {
               railed = observed <= 0.6800010000000001D || observed >= 1.3599990000000002D;
            } else {
               // With a known range, the edges are a twelfth of its span plus 0.05 from each end.
               // Range 10..22 gives a margin of 1, so readings up to 11.05 or from 20.95 up count.
               float[] range = this.afrRange;
               if (range != null && !Float.isNaN(range[0])) {
                  float high = range[1];
                  float low = range[0];
                  double margin = (double)((high - low) / 12.0F);
                  railed = observed <= (double)low + margin + 0.05D || observed >= (double)high - margin - 0.05D;
               } else {
                  // Without a range, a reading below 80% or above 125% of the target lambda counts
                  // as railed; with no positive target, the reading is not railed.
                  double target = u.targetLambda;
                  if (!(target > 0.0D)) {
                     railed = false;
                  } else {
                     double ratio = observed / target;
                     railed = ratio <= 0.8D || ratio >= 1.25D;
                  }
               }
            }
         } else {
            railed = false;
         }
      }

      if (u.widebandFault) {
         this.lastFaultTime = u.time;
      }

      if (railed) {
         this.lastSteadyTime = u.time;
      }

      SkipReason skip;
      // Each gate below assigns one reason and leaves the block. Reordering the gates changes
      // which reason is counted and can let through samples that an earlier gate would reject.
      decide: {
         // Wideband readings outside 0.5..1.6, or a missing narrow reading, are rejected first.
         if (hasWb ? u.widebandLambda < 0.5D || u.widebandLambda > 1.6D : !(u.o2Reading > 0.0D)) {
            skip = SkipReason.WIDEBAND;
            break decide;
         }

         if (u.time - this.lastFaultTime < 1.0D) {
            skip = SkipReason.WB_FAULT;
            break decide;
         }

         if (railed || u.time - this.lastSteadyTime < 1.0D) {
            skip = SkipReason.WB_RAILED;
            break decide;
         }

         // The model delay (in ms) is first looked up at the current conditions. It is then looked
         // up again with the conditions of the sample it points back to, and the sample at that
         // second delay is the one judged. If either lookup falls outside the history window, the
         // result is NO_HISTORY.
         double lagSec = this.delayModel.lookupDelay(u.rpm, s.load, s.afr) / 1000.0D;
         HistorySample safeSample = this.historyAt(u.time - lagSec);
         if (safeSample == null) {
            skip = SkipReason.NO_HISTORY;
            break decide;
         }

         double delaySec = this.delayModel.lookupDelay(safeSample.rpm, safeSample.load, safeSample.afr) / 1000.0D;
         HistorySample sample = this.historyAt(u.time - delaySec);
         if (sample == null) {
            skip = SkipReason.NO_HISTORY;
            break decide;
         }

         double observedTarget;
         // The target comes from the delayed sample, falling back to the current target when the
         // sample's is not positive.
         if (hasWb) {
            observedTarget = sample.targetAfr;
            if (!(observedTarget > 0.0D)) {
               observedTarget = u.targetAfr;
            }
         } else {
            observedTarget = Double.NaN;
         }

         double correction;
         if (hasWb && observedTarget > 0.0D) {
            // The correction is the ratio of measured to target; 14.7 measured against 14.0 gives
            // 1.05. Outside 0.75..1.33 the reading is rejected.
            correction = u.widebandLambda / observedTarget;
            if (correction < 0.75D || correction > 1.33D) {
               skip = SkipReason.WIDEBAND;
               break decide;
            }
         } else {
            double targetLambda = sample.targetLambda;
            if (!(targetLambda > 0.0D)) {
               targetLambda = u.targetLambda;
            }

            if (!(targetLambda > 0.0D)) {
               skip = SkipReason.NO_TARGET;
               break decide;
            }

            // Narrow readings must also lie inside the window that FuelTrimTable.inWindow accepts
            // for this target and range.
            if (!(u.o2Reading > 0.0D) || !FuelTrimTable.inWindow((float)u.o2Reading, (float)targetLambda, this.afrRange)) {
               skip = SkipReason.WIDEBAND;
               break decide;
            }

            correction = u.o2Reading / targetLambda;
         }

         // The pause is checked after the reading's own tests, so bad readings keep their more
         // specific reasons during a pause.
         if (u.time < this.pauseUntil) {
            skip = SkipReason.PAUSED;
            break decide;
         }

         // A NaN warmupStart means the engine was not running at the delayed time.
         if (Double.isNaN(sample.warmupStart)) {
            skip = SkipReason.NO_HISTORY;
            break decide;
         }

         // The first 30 s after warmupStart are always NO_HISTORY. AFTER_START then holds until
         // afterStartDelay has passed, or for as long as the warm flag is set.
         double sinceStart = sample.time - sample.warmupStart;
         if (sinceStart < 30.0D) {
            skip = SkipReason.NO_HISTORY;
            break decide;
         }

         if (sample.warm || sinceStart < this.config.afterStartDelay) {
            skip = SkipReason.AFTER_START;
            break decide;
         }

         WarningType region;
         // The first failed window, in this order, names the region. NaN rpm or load fails the
         // lower-bound tests, NaN tps passes both of its tests, and a NaN iat is ignored;
         // otherwise iat must stay within 8 of 100.
         if (sample.coolant > this.config.maxCoolant) {
            region = WarningType.HOT;
         } else if (!(sample.rpm >= this.config.minRpm)) {
            region = WarningType.RPM_LOW;
         } else if (sample.rpm > (Double.isNaN(this.config.maxRpmUpper) ? (double)this.rpmAxis[this.rpmAxis.length - 1] : this.config.maxRpmUpper)) {
            region = WarningType.RPM_HIGH;
         } else if (!(sample.load >= (Double.isNaN(this.config.minLoadUpper) ? (double)this.loadAxis[0] : this.config.minLoadUpper))) {
            region = WarningType.LOAD_LOW;
         } else if (sample.load > (Double.isNaN(this.config.maxLoadUpper) ? (double)this.loadAxis[this.loadAxis.length - 1] : this.config.maxLoadUpper)) {
            region = WarningType.LOAD_HIGH;
         } else if (sample.tps < this.config.minTps) {
            region = WarningType.TPS_LOW;
         } else if (sample.tps > this.config.maxTps) {
            region = WarningType.TPS_HIGH;
         } else if (!Double.isNaN(sample.iat) && Math.abs(sample.iat - 100.0D) > 8.0D) {
            region = WarningType.IAT;
         } else {
            region = null;
         }

         // HOT is reported before the cold gate; every other window is reported after it.
         if (region == WarningType.HOT) {
            double coolant = sample.coolant;
            ++this.regionCounts[region.ordinal()];
            this.regionValues[region.ordinal()] = coolant;
            this.lastRegion = region;
            skip = SkipReason.WINDOW;
            break decide;
         }

         // With coldGate on, coolant below minCoolant or NaN, or baro above 101, skips the sample
         // as COLD.
         if (this.config.coldGate && (!(sample.coolant >= this.config.minCoolant) || sample.baro > 101.0D)) {
            skip = SkipReason.COLD;
            break decide;
         }

         // Records which value broke the window, for the region counters.
         if (region != null) {
            double value;
            if (region == WarningType.RPM_LOW || region == WarningType.RPM_HIGH) {
               value = sample.rpm;
            } else if (region == WarningType.LOAD_LOW || region == WarningType.LOAD_HIGH) {
               value = sample.load;
            } else if (region == WarningType.TPS_LOW || region == WarningType.TPS_HIGH) {
               value = sample.tps;
            } else {
               value = sample.iat;
            }

            ++this.regionCounts[region.ordinal()];
            this.regionValues[region.ordinal()] = value;
            this.lastRegion = region;
            skip = SkipReason.WINDOW;
            break decide;
         }

         if (sample.blocked) {
            skip = SkipReason.BLOCKED;
            break decide;
         }

         // TABLE2 covers a cold flag on this sample, weightB below 0.2, or a cold flag within the
         // previous second.
         if (sample.cold || sample.weightB < 0.2D || sample.time - sample.lastFaultAt < 1.0D) {
            skip = SkipReason.TABLE2;
            break decide;
         }

         // A later sample within one second that has the cold flag also rules this one out.
         boolean coldAhead = false;

         // Scans from the newest sample backwards and stops at the first one that is not later
         // than the judged sample.
         for(int idx = this.history.size() - 1; idx >= 0; --idx) {
            HistorySample later = (HistorySample)this.history.get(idx);
            if (later.time <= sample.time) {
               break;
            }

            if (later.time <= sample.time + 1.0D && later.cold) {
               coldAhead = true;
               break;
            }
         }

         if (coldAhead) {
            skip = SkipReason.TABLE2;
            break decide;
         }

         if (sample.atLimit) {
            skip = SkipReason.AT_LIMIT;
            break decide;
         }

         // AE and OVERRUN hold learning off for configured times after the accel-enrich and
         // overrun flags.
         if (sample.time - sample.lastIdleAt < this.config.afterExitDelay) {
            skip = SkipReason.AE;
            break decide;
         }

         if (sample.time - sample.lastOverrunAt < this.config.overrunGrace) {
            skip = SkipReason.OVERRUN;
            break decide;
         }

         // Steadiness is judged against the state 0.3 s earlier; without that state, the sample is
         // NOT_STEADY.
         HistorySample before = this.historyAt(sample.time - 0.3D);
         if (before == null) {
            skip = SkipReason.NOT_STEADY;
            break decide;
         }

         double span = sample.time - before.time;
         // Steady means rpm changes by at most 400 per second, afr by at most 15 per second and
         // tps by at most maxTpsRate per second. A NaN afr or tps skips its test, and a span of 1
         // ms or less passes. Rpm going from 2000 to 2150 over 0.3 s is 500 per second and fails.
         boolean steadyState = span <= 0.001D || !(Math.abs(sample.rpm - before.rpm) / span > 400.0D) && (Double.isNaN(sample.afr) || Double.isNaN(before.afr) || !(Math.abs(sample.afr - before.afr) / span > 15.0D)) && (Double.isNaN(sample.tps) || Double.isNaN(before.tps) || !(Math.abs(sample.tps - before.tps) / span > this.config.maxTpsRate));
         if (!steadyState) {
            skip = SkipReason.NOT_STEADY;
            break decide;
         }

         // The idle zone is rpm below idleRpmLimit and load below the load-axis value at index
         // idleLoadLimit, with that index clamped into the axis.
         boolean idleZone = sample.rpm < this.config.idleRpmLimit && sample.load < (double)this.loadAxis[Math.min(this.loadCount - 1, Math.max(0, this.config.idleLoadLimit))];
         if (sample.idleOn && (idleZone || this.idle)) {
            skip = SkipReason.IDLE_VE;
            break decide;
         }

         // In idle mode, an idle flag within one second before or after the sample also rejects
         // it.
         if (this.idle) {
            boolean idleNear = sample.time - sample.lastSteadyAt < 1.0D;
            if (!idleNear) {
               for(int idx = this.history.size() - 1; idx >= 0; --idx) {
                  HistorySample later = (HistorySample)this.history.get(idx);
                  if (later.time <= sample.time) {
                     break;
                  }

                  if (later.time <= sample.time + 1.0D && later.idleOn) {
                     idleNear = true;
                     break;
                  }
               }
            }

            if (idleNear) {
               skip = SkipReason.IDLE_VE;
               break decide;
            }
         }

         if (idleZone && !this.config.idleAdjust) {
            skip = SkipReason.IDLE_OFF;
            break decide;
         }

         // The correction is scaled by scalePct, which is 100 unless the input gave another
         // positive value.
         double ratio = correction * sample.scalePct / 100.0D;
         double[] blend = new double[4];
         double rpm = sample.rpm;
         double load = sample.load;
         // Finds the largest index whose axis value is at or below rpm. Values at or below the
         // first point give 0, and values at or beyond the last point give the last index. With
         // axis 1000, 2000, 3000, rpm 2500 gives index 1 and a fraction of 0.5.
         int rpmIdx;
         if (rpm > (double)this.rpmAxis[0]) {
            int k = 0;

            while(true) {
               rpmIdx = this.rpmAxis.length - 1;
               if (k >= rpmIdx) {
                  break;
               }

               int next = k + 1;
               if (rpm < (double)this.rpmAxis[next]) {
                  rpmIdx = k;
                  break;
               }

               k = next;
            }
         } else {
            rpmIdx = 0;
         }

         // Same bracketing for load.
         int loadIdx;
         if (load > (double)this.loadAxis[0]) {
            loadIdx = 0;

            while(true) {
               int last = this.loadAxis.length - 1;
               if (loadIdx >= last) {
                  loadIdx = last;
                  break;
               }

               int next = loadIdx + 1;
               if (load < (double)this.loadAxis[next]) {
                  break;
               }

               loadIdx = next;
            }
         } else {
            loadIdx = 0;
         }

         double rpmFrac = interpFraction(this.rpmAxis, rpmIdx, rpm);
         double loadFrac = interpFraction(this.loadAxis, loadIdx, load);
         // The four corners, as (rpm, load) indices, are in the order (lo, lo), (hi, lo), (lo,
         // hi), (hi, hi), with bilinear weights that sum to 1.
         int[] cell = new int[4];
         int rpmNext = Math.min(this.rpmCount - 1, rpmIdx + 1);
         cell[0] = rpmIdx;
         cell[1] = rpmNext;
         cell[2] = rpmIdx;
         cell[3] = rpmNext;
         int loadNext = Math.min(this.loadCount - 1, loadIdx + 1);
         double rpmInv = 1.0D - rpmFrac;
         double loadInv = 1.0D - loadFrac;
         blend[0] = rpmInv * loadInv;
         blend[1] = loadInv * rpmFrac;
         blend[2] = rpmInv * loadFrac;
         int[] cellLoad = new int[]{loadIdx, loadIdx, loadNext, loadNext};
         blend[3] = rpmFrac * loadFrac;
         // At the last axis index both corners name one cell, so their weights are folded onto the
         // first to keep the cell from being counted twice.
         if (rpmNext == rpmIdx) {
            blend[0] += blend[1];
            blend[1] = 0.0D;
            blend[2] += blend[3];
            blend[3] = 0.0D;
         }

         if (loadNext == loadIdx) {
            blend[0] += blend[2];
            blend[2] = 0.0D;
            blend[1] += blend[3];
            blend[3] = 0.0D;
         }

         // With weightA or weightB set, the ratio is rescaled against the table value p predicted
         // at this point. With weightA unset and weightB 1 the ratio is unchanged, since ((r −
         // 1)·p + p)/p = r. weightB 0.5 doubles the deviation, turning 1.05 into 1.10.
         if (sample.weightA > 0.0D || sample.weightB > 0.0D) {
            double predicted = 0.0D;

            for(int k = 0; k < 4; ++k) {
               predicted += blend[k] * this.currentVe[cellLoad[k]][cell[k]];
            }

            double reference = sample.weightA;
            if (!(reference > 0.0D)) {
               reference = predicted;
            }

            double share = sample.weightB;
            if (share > 0.0D) {
               weightScale = Math.min(1.0D, share);
            }

            if (predicted > 0.0D) {
               ratio = ((ratio - 1.0D) * (reference / weightScale) + reference) / predicted;
            }
         }

         // The corner with the largest weight decides locking, limits and settling for the whole
         // sample; ties go to the earlier corner.
         int best = 0;

         for(int k = 1; k < 4; ++k) {
            if (blend[k] > blend[best]) {
               best = k;
            }
         }

         if (this.isCellLocked(cell[best], cellLoad[best])) {
            skip = SkipReason.LOCKED;
            break decide;
         }

         int bestRpm = cell[best];
         int bestLoad = cellLoad[best];
         double current = this.currentVe[bestLoad][bestRpm];
         double base = this.baseVe[bestLoad][bestRpm];
         // Rejects a ratio that would push the main cell further past its limit. Rich ratios stop
         // at (1 + maxChangePct/100) × base or maxCorrection. Lean ratios stop at the matching
         // floor, which uses warmNegPct for warm cells. Base 50 with maxChangePct 20 stops
         // increases at 60.
         if (ratio > 1.0D ? current >= (this.config.maxChangePct / 100.0D + 1.0D) * base - 1.0E-9D || !Double.isNaN(this.maxCorrection) && current >= this.maxCorrection : ratio < 1.0D && (current <= (1.0D - (this.isWarmCell(bestRpm, bestLoad) ? this.config.warmNegPct : this.config.maxChangePct) / 100.0D) * base + 1.0E-9D || !Double.isNaN(this.minCorrection) && current <= this.minCorrection)) {
            skip = SkipReason.AT_LIMIT;
            break decide;
         }

         if (sample.time < this.cells[cellLoad[best]][cell[best]].lastValue) {
            skip = SkipReason.SETTLING;
            break decide;
         }

         double step;
         // The time since the previous sample, clamped to 0.02..0.5 s, weights the running mean;
         // 0.1 s is assumed for the first sample.
         if (this.history.size() > 1) {
            step = u.time - ((HistorySample)this.history.get(this.history.size() - 2)).time;
         } else {
            step = 0.1D;
         }

         double stepWeight = Math.min(0.5D, Math.max(0.02D, step));
         boolean updated = false;
         boolean settling = false;
         boolean idleSkipped = false;

         for(int k = 0; k < 4; ++k) {
            if (!(blend[k] <= 0.0D)) {
               int r = cell[k];
               int l = cellLoad[k];
               if (!this.isCellLocked(r, l)) {
                  // Idle-region cells learn only with idleAdjust set and the idle flag off.
                  if (this.isIdleRegion(r, l) && (!this.config.idleAdjust || sample.idleOn)) {
                     idleSkipped = true;
                  } else {
                     SampleStats stats = this.cells[l][r];
                     if (sample.time < stats.lastValue) {
                        settling = true;
                     } else {
                        // Weighted running mean and spread of the observed correction.
                        double w = blend[k];
                        // The mean is weighted by blend times time step, and the convergence
                        // weight by blend times gain. With mean 1.0 over weight 1.0, a ratio of
                        // 1.1 at time weight 0.1 moves the mean to 1.0 + 0.01/1.1 ≈ 1.009. After
                        // applyUpdates zeroes the statistics, the first sample sets the mean to
                        // the ratio exactly.
                        double timeWeight = w * stepWeight;
                        double sampleWeight = this.gain * w;
                        ++stats.count;
                        stats.weight += sampleWeight;
                        double newWeight = stats.weightSum + timeWeight;
                        double oldMean = stats.mean;
                        double delta = (ratio - oldMean) * timeWeight;
                        stats.mean = delta / newWeight + oldMean;
                        stats.sumSquaredDiff = Utils.lerp(ratio, stats.mean, delta, stats.sumSquaredDiff);
                        stats.weightSum = newWeight;
                        updated = true;
                     }
                  }
               }
            }
         }

         // When no corner took the sample, settling outranks the idle reasons, which in turn
         // outrank LOCKED.
         if (!updated) {
            if (settling) {
               skip = SkipReason.SETTLING;
               break decide;
            }

            if (idleSkipped) {
               skip = sample.idleOn ? SkipReason.IDLE_VE : SkipReason.IDLE_OFF;
               break decide;
            }

            skip = SkipReason.LOCKED;
            break decide;
         }

         this.anchorRpm = sample.rpm;
         this.anchorLoad = sample.load;
         this.anchorCorrection = ratio;
         this.anchorDelay = delaySec * 1000.0D;
         skip = SkipReason.USED;
      }

      // A used sample resets elapsed and the decayed weights. Any other reason decays them by
      // exp(−dt/10) and then adds one for this reason; dt is capped at 0.5 s and is 0 on the first
      // call. A 0.5 s step keeps about 95%.
      this.stateCounts[skip.ordinal()]++;
      if (skip == SkipReason.USED) {
         this.elapsed = 0.0D;
         Arrays.fill(this.stateWeights, 0.0D);
         Arrays.fill(this.regionWeights, 0.0D);
      } else {
         double dt = prevTime == Double.NEGATIVE_INFINITY ? 0.0D : Math.max(0.0D, Math.min(0.5D, u.time - prevTime));
         this.elapsed += dt;
         double decay = Math.exp(-dt / 10.0D);

         for(int r = 0; r < this.stateWeights.length; ++r) {
            this.stateWeights[r] *= decay;
         }

         for(int r = 0; r < this.regionWeights.length; ++r) {
            this.regionWeights[r] *= decay;
         }

         this.stateWeights[skip.ordinal()]++;
         if (skip == SkipReason.WINDOW && this.lastRegion != null) {
            this.regionWeights[this.lastRegion.ordinal()]++;
         }

      }
   }

   /**
    * Returns the state at targetTime, or null when history is empty or targetTime lies before the
    * first sample or after the last. It searches back from the newest pair of samples. Continuous
    * readings are interpolated, one-off values are taken from the nearer sample, and the cold,
    * blocked and atLimit flags are true if either sample has them.
    */
   public final HistorySample historyAt(double targetTime) {
      int n = this.history.size();
      if (n != 0 && !(targetTime < ((HistorySample)this.history.get(0)).time) && !(targetTime > ((HistorySample)this.history.get(n - 1)).time + 1.0E-9D)) {
         for(int i = n - 1; i > 0; --i) {
            HistorySample b = (HistorySample)this.history.get(i);
            HistorySample a = (HistorySample)this.history.get(i - 1);
            if (targetTime >= a.time) {
               double span = b.time - a.time;
               // When the two samples share a time, the later one itself is returned rather than a
               // copy, so callers must not modify the result.
               if (span < 1.0E-9D) {
                  return b;
               }

               double t = (targetTime - a.time) / span;
               HistorySample out = new HistorySample();
               out.time = targetTime;
               out.rpm = blendIgnoringNaN(a.rpm, b.rpm, t);
               out.load = blendIgnoringNaN(a.load, b.load, t);
               out.afr = blendIgnoringNaN(a.afr, b.afr, t);
               out.tps = blendIgnoringNaN(a.tps, b.tps, t);
               out.coolant = blendIgnoringNaN(a.coolant, b.coolant, t);
               out.baro = (t < 0.5D ? a : b).baro;
               out.iat = (t < 0.5D ? a : b).iat;
               out.blocked = a.blocked || b.blocked;
               out.idleOn = (t < 0.5D ? a : b).idleOn;
               out.scalePct = (t < 0.5D ? a : b).scalePct;
               out.targetLambda = (t < 0.5D ? a : b).targetLambda;
               out.targetAfr = (t < 0.5D ? a : b).targetAfr;
               out.weightA = blendIgnoringNaN(a.weightA, b.weightA, t);
               out.weightB = blendIgnoringNaN(a.weightB, b.weightB, t);
               out.cold = a.cold || b.cold;
               out.atLimit = a.atLimit || b.atLimit;
               out.lastFaultAt = (t < 0.5D ? a : b).lastFaultAt;
               out.lastSteadyAt = (t < 0.5D ? a : b).lastSteadyAt;
               out.warm = (t < 0.5D ? a : b).warm;
               out.lastIdleAt = (t < 0.5D ? a : b).lastIdleAt;
               out.lastOverrunAt = (t < 0.5D ? a : b).lastOverrunAt;
               out.warmupStart = (t < 0.5D ? a : b).warmupStart;
               return out;
            }
         }

         // Reached only when history holds a single sample, which is returned when its time
         // matches exactly.
         return ((HistorySample)this.history.get(0)).time == targetTime ? (HistorySample)this.history.get(0) : null;
      } else {
         return null;
      }
   }

   /**
    * Percent change of the live value from base: base 50 and current 52 give 4; a zero base gives
    * 0.
    */
   public final double errorPercent(int r, int l) {
      return this.baseVe[l][r] != 0.0D ? (this.currentVe[l][r] / this.baseVe[l][r] - 1.0D) * 100.0D : 0.0D;
   }

   /**
    * Counts cells that have moved from base by more than 1e-9.
    */
   public final int countDeviations() {
      int n = 0;

      for(int l = 0; l < this.loadCount; ++l) {
         for(int r = 0; r < this.rpmCount; ++r) {
            if (Math.abs(this.currentVe[l][r] - this.baseVe[l][r]) > 1.0E-9D) {
               ++n;
            }
         }
      }

      return n;
   }

   /**
    * Also clears converged, so applyUpdates resumes.
    */
   public final void resetSnapshot() {
      this.converged = false;

      for(int l = 0; l < this.loadCount; ++l) {
         for(int r = 0; r < this.rpmCount; ++r) {
            this.snapshotVe[l][r] = this.currentVe[l][r];
         }
      }

   }

   /**
    * Applies the same cold test as update's COLD gate, but to the latest readings rather than to
    * the delayed sample.
    */
   public final boolean isColdCondition() {
      LearnerConfig cfg = this.config;
      if (!cfg.coldGate) {
         return false;
      } else {
         return !(this.lambdaReading >= cfg.minCoolant) || this.auxReading > 101.0D;
      }
   }

   /**
    * Share of the convergence weight collected, capped at 1 and halved when the spread exceeds
    * 0.04; weight 3 against a delay of 10 gives 0.3.
    */
   public final double cellConfidence(int r, int l) {
      SampleStats s = this.cells[l][r];
      double c = Math.min(1.0D, s.weight / (double)this.cellDelay(r, l));
      if (s.count > 1 && s.stdDev() > 0.04D) {
         c *= 0.5D;
      }

      return c;
   }

   /**
    * Uses the live mean once the cell has converged, and otherwise the mean saved by the last
    * apply (NaN before any). That value must lie within config.wideband percent of 1.
    */
   public final boolean isCellStable(int r, int l) {
      if (this.isCellLocked(r, l)) {
         return false;
      } else {
         SampleStats s = this.cells[l][r];
         double target = this.isCellConverged(r, l) ? s.mean : s.total;
         return !Double.isNaN(target) && Math.abs(target - 1.0D) * 100.0D <= this.config.wideband + 1.0E-9D;
      }
   }

   public final boolean isCellLocked(int r, int l) {
      return this.lockedCells[l][r] || this.excludedCells[l][r];
   }

   /**
    * Compares the rpm-axis value with idleRpmLimit but the load index with idleLoadLimit, so rows
    * from idleLoadLimit upward lie outside the idle region.
    */
   public final boolean isIdleRegion(int r, int l) {
      return (double)this.rpmAxis[r] < this.config.idleRpmLimit && l < this.config.idleLoadLimit;
   }

   /**
    * Percentage limits around base come first; base 50 and maxChangePct 20 give 40..60. Warm cells
    * may have their floor raised by warmNegPct. The absolute bounds follow, with maxCorrection
    * applied last so it wins if the two cross.
    */
   public final double clampCorrection(int r, int l, double base, double raw) {
      double pct = this.config.maxChangePct;
      double c = Math.max((1.0D - pct / 100.0D) * base, Math.min((pct / 100.0D + 1.0D) * base, raw));
      if (this.isWarmCell(r, l)) {
         c = Math.max(c, (1.0D - this.config.warmNegPct / 100.0D) * base);
      }

      if (!Double.isNaN(this.minCorrection)) {
         c = Math.max(this.minCorrection, c);
      }

      if (!Double.isNaN(this.maxCorrection)) {
         return Math.min(this.maxCorrection, c);
      }

      return c;
   }

   /**
    * Counts only auto-locked cells, not excluded ones.
    */
   public final int countLocked() {
      int n = 0;

      for(int l = 0; l < this.loadCount; ++l) {
         for(int r = 0; r < this.rpmCount; ++r) {
            if (this.lockedCells[l][r]) {
               ++n;
            }
         }
      }

      return n;
   }

   // Lists the values converged cells would take if their mean correction were applied now.
   public final ArrayList pendingUpdates() {
      // Unlike applyUpdates, this takes the full mean with no gain, confidence, step cap, carry or
      // neighbour limit, so its values can differ from what applyUpdates writes.
      ArrayList list = new ArrayList();

      for(int l = 0; l < this.loadCount; ++l) {
         for(int r = 0; r < this.rpmCount; ++r) {
            if (!this.isCellLocked(r, l) && this.isCellConverged(r, l)) {
               double target = this.clampCorrection(r, l, this.baseVe[l][r], this.currentVe[l][r] * this.cells[l][r].mean);
               double mapped = this.correctionCurve.apply(target);
               if (Math.abs(mapped - this.currentVe[l][r]) > 1.0E-9D) {
                  list.add(new double[]{(double)r, (double)l, mapped});
               }
            }
         }
      }

      return list;
   }

   // Moves the settle deadline of a cell to now + 0.3 unless it is already earlier.
   public final void limitSettle(int r, int l, double now) {
      // Also ends an indefinite hold set by holdChanged.
      SampleStats cell = this.cells[l][r];
      double until = cell.lastValue;
      if (until == Double.POSITIVE_INFINITY || until > now + 0.3D) {
         cell.lastValue = now + 0.3D;
      }
   }

   /**
    * Largest absolute percent change from base across the table; zero-base cells are skipped, and
    * an unchanged table gives 0.
    */
   public final double maxDeviation() {
      double max = 0.0D;

      for(int l = 0; l < this.loadCount; ++l) {
         for(int r = 0; r < this.rpmCount; ++r) {
            double base = this.baseVe[l][r];
            if (base != 0.0D) {
               max = Math.max(max, Math.abs(this.currentVe[l][r] / base - 1.0D) * 100.0D);
            }
         }
      }

      return max;
   }

   /**
    * Nearest axis indices from SyncUtil.nearestIndexF, raised to 0 if negative; a NaN rpm or load
    * gives null.
    */
   public final int[] cellIndexOf(double rpm, double load) {
      if (!Double.isNaN(rpm) && !Double.isNaN(load)) {
         return new int[]{Math.max(0, SyncUtil.nearestIndexF(this.rpmAxis, (float)rpm)), Math.max(0, SyncUtil.nearestIndexF(this.loadAxis, (float)load))};
      } else {
         return null;
      }
   }

   // Candidate cells around (r, l), nearest first by Manhattan distance, then the cell itself.
   public final ArrayList nearbyCandidates(int r, int l) {
      // Covers a 5×5 block. Distances 1 and 2 give the full diamond, and distances 3 and 4 give
      // the rest of the block. Within one distance, cells come in load-row order, then rpm order.
      // A starting cell outside the table returns an empty list.
      ArrayList list = new ArrayList();
      if (r >= 0 && l >= 0 && r < this.rpmCount && l < this.loadCount) {
         for(int dist = 1; dist <= 4; ++dist) {
            for(int dl = -2; dl <= 2; ++dl) {
               for(int dr = -2; dr <= 2; ++dr) {
                  if (Math.abs(dl) + Math.abs(dr) == dist) {
                     int nr = r + dr;
                     int nl = l + dl;
                     if (nr >= 0 && nl >= 0 && nr < this.rpmCount && nl < this.loadCount && this.isCandidate(nr, nl)) {
                        list.add(new int[]{nr, nl});
                     }
                  }
               }
            }
         }

         if (this.isCandidate(r, l)) {
            list.add(new int[]{r, l});
         }
      }

      return list;
   }

   /**
    * A cell is a candidate when it is unlocked, lies within the rpm and load window widened by
    * half a cell, and is outside the idle region unless idleAdjust is on and idleLocked is off. It
    * must also have confidence under 0.25, still sit at its base value, and not be stable. With
    * rpm axis 1000, 2000 and minRpm 1400, the 1000 cell passes because 1000 is not below 1400 −
    * 500.
    */
   public final boolean isCandidate(int r, int l) {
      if (!this.isCellLocked(r, l)) {
         LearnerConfig cfg = this.config;
         double maxRpm = Double.isNaN(cfg.maxRpmUpper) ? (double)this.rpmAxis[this.rpmCount - 1] : cfg.maxRpmUpper;
         double minLoad = Double.isNaN(cfg.minLoadUpper) ? (double)this.loadAxis[0] : cfg.minLoadUpper;
         double maxLoad = Double.isNaN(cfg.maxLoadUpper) ? (double)this.loadAxis[this.loadCount - 1] : cfg.maxLoadUpper;
         if (!((double)this.rpmAxis[r] < cfg.minRpm - halfCellSpan(r, this.rpmAxis)) && !((double)this.rpmAxis[r] > halfCellSpan(r, this.rpmAxis) + maxRpm) && !((double)this.loadAxis[l] < minLoad - halfCellSpan(l, this.loadAxis)) && !((double)this.loadAxis[l] > halfCellSpan(l, this.loadAxis) + maxLoad) && (!this.isIdleRegion(r, l) || cfg.idleAdjust && !this.idleLocked) && this.cellConfidence(r, l) < 0.25D && Math.abs(this.currentVe[l][r] - this.baseVe[l][r]) < 1.0E-9D && !this.isCellStable(r, l)) {
            return true;
         }
      }

      return false;
   }

   /**
    * A cell is warm when its load-axis value exceeds warmLoad or its rpm exceeds warmRpm times the
    * top rpm; warmRpm 0.8 with a top of 8000 means above 6400.
    */
   public final boolean isWarmCell(int r, int l) {
      return (double)this.loadAxis[l] > this.config.warmLoad || (double)this.rpmAxis[r] > this.config.warmRpm * (double)this.rpmAxis[this.rpmCount - 1];
   }

   // Most frequent recent skip reason, once enough time has passed without a used sample.
   public final SkipReason dominantSkipReason() {
      // Returns null until 25 s have passed without a used sample, or when no weight is positive;
      // ties keep the lower ordinal.
      if (this.elapsed < 25.0D) {
         return null;
      } else {
         int best = -1;

         for(int i = 0; i < this.stateWeights.length; ++i) {
            double w = this.stateWeights[i];
            if (w > 0.0D && (best < 0 || w > this.stateWeights[best])) {
               best = i;
            }
         }

         return best < 0 ? null : SkipReason.values()[best];
      }
   }

   /**
    * Converged means enough weight for cellDelay and a spread of no more than 0.04.
    */
   public final boolean isCellConverged(int r, int l) {
      SampleStats s = this.cells[l][r];
      return s.weight >= (double)this.cellDelay(r, l) && s.stdDev() <= 0.04D;
   }

   public final long stateCount(SkipReason reason) {
      return this.stateCounts[reason.ordinal()];
   }

   // The same counts under the names the results dialog uses.
   public final ArrayList collectPending() {
      return pendingUpdates();
   }

   public final long countReason(SkipReason reason) {
      return stateCount(reason);
   }

   /** Set while cells read back from the ECU's table (setCell) wait for commit. */
   public boolean dirty;

   // A cell as the ECU's table holds it, read back after a write, a revert or a pause.
   public final void setCell(int r, int l, double value) {
      // Only currentVe changes. snapshotVe keeps the old value until commit, so the convergence
      // count in applyUpdates still sees the read-back difference.
      this.setCurrentVe(r, l, value);
      this.dirty = true;
   }

   // Takes the cells read back as the snapshot that learning measures its changes against.
   public final void commit() {
      // resetSnapshot also clears converged, so learning resumes against the committed table.
      this.resetSnapshot();
      this.dirty = false;
   }

   // Whether the cell differs from the value it held at the start of the session.
   public final boolean isChanged(int r, int l) {
      // Uses the same 1e-9 test as countDeviations.
      return Math.abs(this.currentVe[l][r] - this.baseVe[l][r]) > 1.0E-9D;
   }
}
