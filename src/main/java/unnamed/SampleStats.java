package unnamed;

/** Running statistics of a sampled value. */
public final class SampleStats {
	/**
	 * stdDev divides sumSquaredDiff by weightSum (population form), e.g. 8/2 → sqrt 4 = 2. A weightSum of
	 * zero gives NaN.
	 */
	public double weightSum;
	public double mean;
	/** Sum of squared differences from the mean. */
	public double sumSquaredDiff;
	public double weight;
	public int stableHits;
	public double carry;
	public double lastValue;
	public int count;
	public double total;

	// Regression state over two paired series: NaN marks a last value not yet seen, and negative
	// infinity lets the first sample become each maximum.
	public double scale = 100.0;
	public double lastB = Double.NaN;
	public double lastC = Double.NaN;
	public double lastD = Double.NaN;
	public double lastA = Double.NaN;
	public double maxD = Double.NEGATIVE_INFINITY;
	public double maxC = Double.NEGATIVE_INFINITY;
	public double maxB = Double.NEGATIVE_INFINITY;
	public double maxA = Double.NEGATIVE_INFINITY;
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

	/** Standard deviation from {@link #sumSquaredDiff}; NaN unless weightSum is positive. */
	public final double stdDev() { return weightSum > 0.0 ? Math.sqrt(Math.max(0.0, sumSquaredDiff / weightSum)) : Double.NaN; }
}
