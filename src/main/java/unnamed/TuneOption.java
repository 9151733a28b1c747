package unnamed;

/**
 * A wideband sensor's typical delay, offered as a preset for the exhaust delay model. A negative
 * resource id means the literal name or description is shown. The spinner and the delay dialog
 * read the name, its id and the delay under the names label/name, labelRes/nameRes and
 * delayMs/defaultValue.
 */
public final class TuneOption {
    public final String label;
    public final String name;
    public final int labelRes;
    public final int nameRes;
    public final double delayMs;
    public final double defaultValue;
    public final String description;
    public final int descriptionRes;

    public TuneOption(String label, int labelRes, double delayMs, String description, int descriptionRes) {
        this.label = this.name = label;
        this.labelRes = this.nameRes = labelRes;
        this.delayMs = this.defaultValue = delayMs;
        this.description = description;
        this.descriptionRes = descriptionRes;
    }
}
