package unnamed;

/**
 * The cells of one table that a step changes: their indices and the raw values they get.
 */
public final class CellDelta {
    public final PacketField field;
    public final int[] indices;
    public final long[] values;

    public CellDelta(PacketField field, int[] indices, long[] values) {
        this.field = field;
        this.indices = indices;
        this.values = values;
    }
}
