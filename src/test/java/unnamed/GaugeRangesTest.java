/*
 * Checks GaugeRanges.lookup: "boost" gives a fixed seven-value array with NaN in its third and
 * fourth places, an unknown channel gives 0 and 100 followed by four NaNs and a 0, and
 * "batteryVoltage" starts at 8.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GaugeRangesTest {

    @Test
    public void knownChannelHasItsBandsAndUnknownFallsBackToZeroToHundred() {
        double[] boost = GaugeRanges.lookup("boost");
        assertArrayEquals(new double[] {-101.6, 137.9, Double.NaN, Double.NaN, 83.0, 110.0, 1}, boost, 0);
        double[] none = GaugeRanges.lookup("no such channel");
        assertArrayEquals(new double[] {0, 100, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0}, none, 0);
        assertEquals(8.0, GaugeRanges.lookup("batteryVoltage")[0], 0);
    }
}
