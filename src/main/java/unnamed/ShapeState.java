/*
 * Mutable holder for one shape's drawing state: timers, string keys, bitmaps, a pixel grid, a
 * Random and per-element float arrays. The constructor starts smoothed at NaN, allocates 32 ripple
 * slots and an empty bolts list, and leaves other fields at Java defaults. resize copies one array
 * into a new length, and ensureCapacity applies it to all twelve per-element arrays at once so
 * that a shared index stays valid in each of them.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Random;

/**
 * Mutable per-shape drawing state. The twelve arrays xs through projY start empty and are grown
 * together by ensureCapacity.
 */
public final class ShapeState {
    public float time;
    public float phase;
    public int layerCount;
    public Path hexPath;
    public float drift;
    public Shader shader;
    public final ArrayList bolts;
    public float rayAngle;
    public float[] heat;
    public float scrollX;
    public float scrollY;
    public int count;
    public float[] amp;
    public float[] freq;
    public float spawnAccum;
    public long lastNanos;
    public float accum;
    public String cacheKey;
    public int cols;
    public String layerKey;
    public float noiseTime;
    public int rows;
    public float timer;
    public Bitmap buffer;
    public Bitmap atlas;
    public float cellStep;
    public int hexCount;
    public String[] glyphs;
    public float[] speedA;
    public int rippleCount;
    public int atlasCols;
    public float rowStep;
    public float[] speedB;
    public float[] waveRate;
    public short[][] grid;
    public float smoothed;
    public int atlasRows;
    public int atlasCell;
    public float hexSize;
    public float[] wavePhase;
    public int atlasScale;
    public float cell;
    public int[] pixels;
    public float[] spreadX;
    public int[] lengths;
    public float[] shiftY;
    public float[] hexX;
    public LinearGradient flameShader;
    public final Random rng;
    public float[] hexY;
    public float[] hexPhase;
    public String flameKey;
    public String stateKey;
    public float[] hexSpeed;
    public float[] offsets;
    public float[] speeds;
    public final float[] ripples;
    public float[] xs;
    public float[] ys;
    public float[] scales;
    public float[] phases;
    public float[] seeds;
    public float[] depths;
    public float[] headings;
    public float[] dirY;
    public float[] rates;
    public float[] intensity;
    public float[] projX;
    public float[] projY;

    public ShapeState() {
       this.smoothed = Float.NaN;
       this.rng = new Random();
       this.xs = new float[0];
       this.ys = new float[0];
       this.scales = new float[0];
       this.phases = new float[0];
       this.seeds = new float[0];
       this.depths = new float[0];
       this.headings = new float[0];
       this.dirY = new float[0];
       this.rates = new float[0];
       this.intensity = new float[0];
       this.projX = new float[0];
       this.projY = new float[0];
       // -1 makes the first draw build its layers.
       this.layerCount = -1;
       // The field is final, so this 32-slot array is never replaced; only its contents can
       // change.
       this.ripples = new float[32];
       this.bolts = new ArrayList();
    }

    /**
     * Copies the old values up to the shorter of the two lengths; extra slots are 0 and a smaller
     * newSize truncates. Example: resize(5, {1,2,3}) gives {1,2,3,0,0}.
     */
    public static float[] resize(int newSize, float[] oldArray) {
       float[] newArray = new float[newSize];
       System.arraycopy(oldArray, 0, newArray, 0, Math.min(oldArray.length, newSize));
       return newArray;
    }

    public final void ensureCapacity(int minCapacity) {
       // Only xs is checked, which works because every array is grown to the same length; this
       // method never shrinks them.
       if (this.xs.length < minCapacity) {
          // Growth at least doubles, so copies stay rare as counts rise. Example: length 8 with
          // minCapacity 9 gives 16, and length 0 with minCapacity 3 gives 3.
          int newCapacity = Math.max(minCapacity, this.xs.length * 2);
          // Each array gets the same newCapacity, so any index below it is in range for all
          // twelve.
          this.xs = resize(newCapacity, this.xs);
          this.ys = resize(newCapacity, this.ys);
          this.scales = resize(newCapacity, this.scales);
          this.phases = resize(newCapacity, this.phases);
          this.seeds = resize(newCapacity, this.seeds);
          this.depths = resize(newCapacity, this.depths);
          this.headings = resize(newCapacity, this.headings);
          this.dirY = resize(newCapacity, this.dirY);
          this.rates = resize(newCapacity, this.rates);
          this.intensity = resize(newCapacity, this.intensity);
          this.projX = resize(newCapacity, this.projX);
          this.projY = resize(newCapacity, this.projY);
       }
    }
}
