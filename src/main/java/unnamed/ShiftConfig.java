package unnamed;

/**
 * Plain settings holder: anchors and alpha start at 0.5; name, label, prefix, suffix and note
 * start null.
 */
public final class ShiftConfig {
    public String name;
    public String label;
    public String prefix;
    public String suffix;
    public String note;
    public float x;
    public float y;
    public float w;
    public float h;
    public float scale;
    public float marginX;
    public float marginY;
    public float spacing;
    public boolean visible;
    public boolean locked;
    public float anchorX = 0.5F;
    public float anchorY = 0.5F;
    public float alpha = 0.5F;
    public String alphabet = "katakana";
    public String code = "";
    public String unitCode = "";
    public String style = "drift";
}
