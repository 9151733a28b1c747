package unnamed;

import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Random;

/**
 * Mutable per-shape drawing state. The twelve arrays xs through rs start empty and are grown
 * together by ensureCapacity.
 */
public final class ShapeState {
    public float height;
    public float outerScale;
    public int activeIndex;
    public Path path;
    public float inset;
    public Shader shader;
    public final ArrayList pending;
    public float alpha;
    public float[] insets;
    public float startAngle;
    public float sweep;
    public int level;
    public float[] edgeA;
    public float[] edgeB;
    public float dashOffset;
    public long seed;
    public float normalScale;
    public String text;
    public int textColor;
    public String fontName;
    public float blur;
    public int lineCap;
    public float radius;
    public Bitmap fillBitmap;
    public Bitmap strokeBitmap;
    public float strokeWidth;
    public int drawCount;
    public String[] labels;
    public float[] weights;
    public int colorCount;
    public int lineColor;
    public float spread;
    public float[] stopsA;
    public float[] stopsB;
    public short[][] grid;
    public float lastValue;
    public int maxLevel;
    public int lineWidth;
    public float joinRadius;
    public float[] jointBuf;
    public int segments;
    public float angle;
    public int[] segmentColors;
    public float[] segmentBounds;
    public int[] colorTable;
    public float[] offsetsA;
    public float[] offsetsB;
    public LinearGradient gradient;
    public final Random random;
    public float[] widths;
    public float[] dashes;
    public String name;
    public String tag;
    public float[] curveA;
    public float[] curveB;
    public float[] marks;
    public final float[] scratch;
    public float[] xs;
    public float[] ys;
    public float[] zs;
    public float[] vx;
    public float[] vy;
    public float[] ax;
    public float[] ay;
    public float[] px;
    public float[] py;
    public float[] hx;
    public float[] hy;
    public float[] rs;

    public ShapeState() {
       // NaN means no value recorded yet.
       this.lastValue = Float.NaN;
       this.random = new Random();
       this.xs = new float[0];
       this.ys = new float[0];
       this.zs = new float[0];
       this.vx = new float[0];
       this.vy = new float[0];
       this.ax = new float[0];
       this.ay = new float[0];
       this.px = new float[0];
       this.py = new float[0];
       this.hx = new float[0];
       this.hy = new float[0];
       this.rs = new float[0];
       // -1 means no active index.
       this.activeIndex = -1;
       this.scratch = new float[32];
       this.pending = new ArrayList();
    }

    /**
     * Copies as many leading values as fit. A smaller newSize truncates and a larger one pads with
     * zeros. Example: resize(3, {1,2}) gives {1,2,0}.
     */
    public static float[] resize(int newSize, float[] oldArray) {
       float[] newArray = new float[newSize];
       System.arraycopy(oldArray, 0, newArray, 0, Math.min(oldArray.length, newSize));
       return newArray;
    }

    /**
     * Grows all twelve arrays to one new length and never shrinks them. Only xs's length is
     * checked, so the others must match it.
     */
    public final void ensureCapacity(int minCapacity) {
       if (this.xs.length < minCapacity) {
          // Doubling keeps repeated growth cheap; the max covers empty arrays and large jumps.
          // From 10, a request for 11 gives 20; from 0, a request for 5 gives 5.
          int newCapacity = Math.max(minCapacity, this.xs.length * 2);
          this.xs = resize(newCapacity, this.xs);
          this.ys = resize(newCapacity, this.ys);
          this.zs = resize(newCapacity, this.zs);
          this.vx = resize(newCapacity, this.vx);
          this.vy = resize(newCapacity, this.vy);
          this.ax = resize(newCapacity, this.ax);
          this.ay = resize(newCapacity, this.ay);
          this.px = resize(newCapacity, this.px);
          this.py = resize(newCapacity, this.py);
          this.hx = resize(newCapacity, this.hx);
          this.hy = resize(newCapacity, this.hy);
          this.rs = resize(newCapacity, this.rs);
       }
    }
}
