/*
 * Reads each boxed Integer as an index into floats and passes the second argument's value first to
 * Float.compare.
 */
package unnamed;

import java.util.Comparator;

/**
 * Orders Integer indices by their values in the float array, highest first.
 */
public final class FloatIndexComparator implements Comparator {
   public final int order;
   public final float[] floats;

   public FloatIndexComparator(int order, float[] floats) {
      this.order = order;
      this.floats = floats;
   }

   @Override
   public final int compare(Object first, Object second) {
      int order = this.order;
      float[] floats = this.floats;
      switch (order) {
         case 0:
            // Example: floats {1.0, 3.0}, compare(0, 1) is Float.compare(3.0, 1.0) > 0, so index 1
            // sorts ahead of index 0.
            return Float.compare(floats[((Integer)second).intValue()], floats[((Integer)first).intValue()]);
         default:
            return Float.compare(floats[((Integer)second).intValue()], floats[((Integer)first).intValue()]);
      }
   }
}
