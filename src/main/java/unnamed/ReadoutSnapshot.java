package unnamed;

/**
 * The non-ECU readings a dashboard shows beside the raw frame: fuel economy and level, range,
 * GPS speed, the device battery, the gear text and the current lap sample. Fields left unset read
 * as unknown (NaN, or -1 for the battery), so their readouts show no value.
 */
public final class ReadoutSnapshot {
    public double instantMpg = Double.NaN;
    public double avgMpg = Double.NaN;
    public double fuelGallons = Double.NaN;
    public double tankGallons = Double.NaN;
    public double rangeMiles = Double.NaN;
    public double gpsSpeedMs = Double.NaN;
    public int batteryLevel = -1;
    public String gear;
    public EcuSnapshot lapSnapshot;
}
