/*
 * Immutable holder for a SampleBuffer, an index and a float array, all stored as given.
 */
package unnamed;

public final class ScaleTuple {
   public final SampleBuffer samples;
   public final int index;
   public final float[] values;

   public ScaleTuple(SampleBuffer samples, int index, float[] values) {
      this.samples = samples;
      this.index = index;
      this.values = values;
   }
}
