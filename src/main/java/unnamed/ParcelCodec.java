package unnamed;

/**
 * Reads and writes versioned objects field by field; a subclass maps it onto its storage. The
 * caches hold the reflective lookups (read and write methods, classes) shared by a parcel's
 * nested levels.
 */
public abstract class ParcelCodec {
    public final CacheMap methodCache;
    public final CacheMap accessorCache;
    public final CacheMap classCache;

    public ParcelCodec(CacheMap methodCache, CacheMap accessorCache, CacheMap classCache) {
        this.methodCache = methodCache;
        this.accessorCache = accessorCache;
        this.classCache = classCache;
    }

    /** A codec for the nested level that starts at the current field. */
    public abstract ParcelCodec createChild();

    /** Moves to the field with this id; false if the level has none. */
    public abstract boolean seekField(int fieldId);

    /** Starts writing the field with this id. */
    public abstract void startField(int key);
}
