package unnamed;

/** Running statistics of a sampled value. */
public final class SampleStats {
	/**
	 * stdDev divides sumSquaredDiff by count (population form), e.g. 8/2 → sqrt 4 = 2. A count of
	 * zero gives NaN.
	 */
	public double count;
	public double mean;
	/** Sum of squared differences from the mean. */
	public double sumSquaredDiff;
	public double minValue;
	public int flags;
	public double maxValue;
	public double lastValue;
	public int sampleSize;
	public double total;

	/** Standard deviation from {@link #sumSquaredDiff}; NaN unless count is positive. */
	public final double stdDev() { return count > 0.0 ? Math.sqrt(Math.max(0.0, sumSquaredDiff / count)) : Double.NaN; }
}
