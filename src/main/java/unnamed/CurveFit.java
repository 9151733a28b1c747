/*
 * Holds a fit's fixed inputs (origin, sample array, low and high bounds) next to mutable extremes
 * and a best index that start out unset.
 */
package unnamed;

public final class CurveFit {
	public final double origin;
	public final double[] samples;
	public final double lowBound;
	public final double highBound;
	/**
	 * NaN and -1 mark results not yet computed; nothing in this class assigns them.
	 */
	public double yMin = Double.NaN;
	public double yMax = Double.NaN;
	public double xMin = Double.NaN;
	public double xMax = Double.NaN;
	public int bestIndex = -1;

	public CurveFit(final double origin, final double[] samples,
			final double lowBound, final double highBound) {
		this.origin = origin;
		this.samples = samples;
		this.lowBound = lowBound;
		this.highBound = highBound;
	}
}
