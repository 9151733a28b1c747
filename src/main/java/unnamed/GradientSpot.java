/*
 * Mutable holder pairing a radial gradient with its colour, centre and radius.
 */
package unnamed;

import android.graphics.RadialGradient;

public final class GradientSpot {
    public int color;
    public RadialGradient gradient;
    public float centerX;
    public float centerY;
    public float radius;
}
