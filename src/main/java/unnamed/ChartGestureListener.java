/*
 * Callback interface receiving pan deltas, a fling, a zoom factor and a reset.
 */
package unnamed;

public abstract interface ChartGestureListener {
    public abstract void onPan(float dx, float dy);

    public abstract void onFling();

    public abstract void onZoom(float factor);

    public abstract void onReset();
}
