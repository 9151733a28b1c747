package unnamed;

/** Holds the loader of the definitions' help texts (profile.help.json), keyed by field label. */
public abstract class FirmwareHolder {
    public static final FirmwareLoader2 loader = new FirmwareLoader2(new MultiTask(5), false);
}
