package unnamed;

public final class LinkSettings {

    public String id = "";
    public String name = "";
    public String unit = "";
    public int type = 0;
    public double scale = 0.0;
    public int decimals = 0;
    /**
     * Kept as a long so a 32-bit colour value above Integer.MAX_VALUE stays positive.
     */
    public long color = 4294947584L;
    public boolean visible = true;

}
