package unnamed;

/**
 * Mutable settings holder with no checks; xs and ys stay null until assigned.
 */
public final class CurveSettings {
   public int count;
   public double minX;
   public double maxX;
   public double minY;
   public double maxY;
   public double offset;
   public double weight;
   public float[] xs;
   public float[] ys;
   public int mode;
   public double zoom;
   public boolean logScale;
   public boolean smooth;
   public boolean autoZoom;
   public boolean hidden;
   public double stepX;
   // A fit of crank time against one table value for one bin (CacheState.fitCurve): the bin,
   // the starts it rests on and the best of them, and, once fitted, the line or parabola, its
   // optimum and which way the value should move.
   public long binValue;
   public int sampleCount;
   public int distinctValues;
   public float[] values;
   public float[] times;
   public double bestValue;
   public double bestTime;
   public boolean fitted;
   public boolean quadratic;
   public double quadTerm;
   public double linearTerm;
   public double constTerm;
   public double optimum;
   public double optimumTime;
   public boolean extrapolated;
   public boolean shouldIncrease;
}
