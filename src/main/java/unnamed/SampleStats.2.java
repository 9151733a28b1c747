package unnamed;

/**
 * Plain state holder. NaN marks a last value not yet seen. Negative infinity lets the first sample
 * become each maximum.
 */
public final class SampleStats {
    public double weight;
    public double scale = 100.0;
    public double lastB = Double.NaN;
    public double lastC = Double.NaN;
    public double lastD = Double.NaN;
    public double lastA = Double.NaN;
    public double maxD = Double.NEGATIVE_INFINITY;
    public double maxC = Double.NEGATIVE_INFINITY;
    public double maxB = Double.NEGATIVE_INFINITY;
    public double maxA = Double.NEGATIVE_INFINITY;
    public double weightSum;
    public double meanA;
    public double meanB;
    public double covariance;
    public double varA;
    public double varB;
    public double intercept;
    public double slope;
    public boolean ready;
    public boolean dirty;
    public boolean valid;
    public boolean hasA;
    public boolean hasB;
}
