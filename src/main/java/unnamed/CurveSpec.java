package unnamed;

import java.util.ArrayList;

/**
 * One curve of the cranking settings: its values (setting) against an axis. A direct curve is one
 * table with its own axis table (curve); an indexed curve is a run of scalars (settings) read as
 * one block, against fixed breakpoints.
 */
public final class CurveSpec {
    public final String label;
    public final TableSetting setting;
    public final ArrayList<PacketField> settings;
    public final boolean direct;
    /** The axis table; null for an indexed curve. */
    public final TableSetting curve;
    /** The fixed axis of an indexed curve; null for a direct one. */
    public final double[] breakpoints;
    public String axisLabel;
    public String units;

    public CurveSpec(String label, TableSetting setting, ArrayList<PacketField> settings, boolean direct, TableSetting curve, double[] breakpoints) {
        this.label = label;
        this.setting = setting;
        this.settings = settings;
        this.direct = direct;
        this.curve = curve;
        this.breakpoints = breakpoints;
    }
}
