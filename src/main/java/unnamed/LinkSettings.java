package unnamed;

/**
 * One notification rule of the dashboard's status row: the channel it watches (label), the text
 * shown for it (value), how it compares with threshold (0 non-zero, 1 above, 2 below) and how it
 * shows (mode 0 a tile while active, 1 a message once per activation, 2 a tile with the live
 * value), in its colour.
 */
public final class LinkSettings {

    public String id = "";
    public String label = "";
    public String value = "";
    public int mode = 0;
    public double threshold = 0.0;
    public int comparison = 0;
    /**
     * Kept as a long so a 32-bit colour value above Integer.MAX_VALUE stays positive.
     */
    public long color = 4294947584L;
    public boolean enabled = true;

}
