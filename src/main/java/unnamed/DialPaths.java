/*
 * Holds drawing state for a dial: paths for arc, ticks, needle and text, six segment paths, a
 * scale starting at 4096, and arrays of stops, positions, labels and colors that start empty.
 */
package unnamed;

import android.graphics.Path;

public final class DialPaths {
    public Path arcPath;
    public Path tickPath;
    public Path needlePath;
    public Path textPath;
    public int tickCount;
    public float scale = 4096.0f;
    public final Path[] segmentPaths = new Path[6];
    public float[] valueStops = new float[0];
    public float[] positions = new float[0];
    public String[] labels = new String[0];
    public int[] colors = new int[0];
}
