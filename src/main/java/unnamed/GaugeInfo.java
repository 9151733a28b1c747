package unnamed;

/**
 * One built-in gauge channel registered by ChannelRegistry2: its key, default label and unit,
 * where it sits in the realtime data block (offset -1 for none), how it is decoded there (type 0
 * unsigned byte, 1 signed 16-bit, 2 unsigned 16-bit, times scale) and whether it is a
 * temperature, which follows the app's unit setting.
 */
public final class GaugeInfo {
    public final String key;
    public final String label;
    public final String unit;
    public final int offset;
    public final int type;
    public final double scale;
    public final boolean isTemperature;

    public GaugeInfo(String key, String label, String unit, int offset, int type, double scale, boolean isTemperature) {
        this.key = key;
        this.label = label;
        this.unit = unit;
        this.offset = offset;
        this.type = type;
        this.scale = scale;
        this.isTemperature = isTemperature;
    }
}
