package unnamed;

/**
 * A named source of live data.
 */
public interface TuneSource {
    /** The source's own name. */
    String getName();

    /** The data stream this source provides. */
    DataStream getSource();
}
