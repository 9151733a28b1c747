/*
 * Holds gauge display settings: reading tables, axis values, labels, selection and RPM limits with
 * defaults.
 */
package unnamed;

public final class TuneConfig {
    public GaugeReading2[] tables;
    public float[] axisValues;
    public String separatorLabel = "–";
    public String emptyLabel = "--";
    public String label = "";
    public float maxRpm = 8000.0f;
    public float redlineRpm = 6800.0f;
    public int selectedIndex = 0;
}
