package unnamed;

/**
 * One ECU protection or fault flag that the event log and the log viewer watch: its label and
 * text id, the status channel (key) and bit mask that carry it (mask 0: any positive value), the
 * ECU type it applies to, a channel that must also exist (alias), its level (1 shutdown or limit,
 * 2 warning), the log column name and the engine-protect bit.
 */
public final class FaultDef {
    public final String label;
    public final int titleId;
    public final String key;
    public final int mask;
    public final int ecuType;
    public final String alias;
    public final int level;
    public final String logName;
    public final int protectBit;

    public FaultDef(String label, int titleId, String key, int mask, int ecuType, String alias,
                    int level, String logName, int protectBit) {
        this.label = label;
        this.titleId = titleId;
        this.key = key;
        this.mask = mask;
        this.ecuType = ecuType;
        this.alias = alias;
        this.level = level;
        this.logName = logName;
        this.protectBit = protectBit;
    }
}
