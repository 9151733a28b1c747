/*
 * A mutable holder that pairs an Android Path with a float width and a label.
 */
package unnamed;

import android.graphics.Path;

public final class PlotTrace
{
    public final Path path = new Path();
    public float width;
    public String label;
}
