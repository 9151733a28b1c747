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
}
