package unnamed;

/**
 * Reads and writes versioned objects field by field; a subclass maps it onto its storage. The
 * caches hold the reflective lookups (read and write methods, classes) shared by a parcel's
 * nested levels.
 */
public abstract class ParcelCodec {
    public final IndexedMap methodCache;
    public final IndexedMap accessorCache;
    public final IndexedMap classCache;

    public ParcelCodec(IndexedMap methodCache, IndexedMap accessorCache, IndexedMap classCache) {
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
