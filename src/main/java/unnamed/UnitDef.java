package unnamed;

/**
 * One unit setting of the Units screen: its key, the text ids of its name and of the group it
 * belongs to, its unit category, whether it starts metric, and its position in registration order.
 */
public final class UnitDef {
    public final String key;
    public final int descRes;
    public final int nameRes;
    public final int unitType;
    public final boolean defaultMetric;
    public final int index;

    public UnitDef(String key, int descRes, int nameRes, int unitType, boolean defaultMetric, int index) {
        this.key = key;
        this.descRes = descRes;
        this.nameRes = nameRes;
        this.unitType = unitType;
        this.defaultMetric = defaultMetric;
        this.index = index;
    }
}
