package unnamed;

/**
 * Plain settings holder: centers and wind start at 0.5; type, color, color2, colorKey and color2Key
 * start null.
 */
public final class MediaSource {
    public String type;
    public String color;
    public String color2;
    public String colorKey;
    public String color2Key;
    public float density;
    public float speed;
    public float size;
    public float opacity;
    public float streak;
    public float trail;
    public float react;
    public float angle;
    public boolean sun;
    public boolean stars;
    public float centerX = 0.5F;
    public float centerY = 0.5F;
    public float wind = 0.5F;
    public String glyphSet = "katakana";
    public String chars = "";
    public String channel = "";
    public String mode = "drift";
}
