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

	/** Standard deviation from {@link #sumSquaredDiff}; NaN unless weightSum is positive. */
	public final double stdDev() { return weightSum > 0.0 ? Math.sqrt(Math.max(0.0, sumSquaredDiff / weightSum)) : Double.NaN; }
}
