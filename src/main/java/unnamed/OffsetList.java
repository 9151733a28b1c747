package unnamed;

/** An offset view wrapping another {@link ReadOnlyList}. */
public final class OffsetList extends ReadOnlyList {

    public final ReadOnlyList base;

    public final transient int offset;

    public final transient int size;

    /**
     * Offset and size are not checked here; offset+size must stay within base.
     */
    public OffsetList(ReadOnlyList list, int offset, int size) { this.base = list; this.offset = offset; this.size = size; }

    @Override
    public final Object[] backingArray() {
        return base.backingArray();
    }

    @Override
    public final int size() {
        return size;
    }

    @Override
    public final Object get(int index) {
        DashPrefs.checkIndex(index, size);
        return base.get(index + offset);
    }

    @Override
    public final ReadOnlyList subList(int fromIndex, int toIndex) {
        DashPrefs.checkRangeIndexes(fromIndex, toIndex, size);
        // Delegates to base with shifted bounds, so nested views do not stack wrappers.
        return base.subList(fromIndex + offset, toIndex + offset);
    }

    @Override
    public final boolean isPartial() {
        return true;
    }

    @Override
    public final int startOffset() {
        return base.startOffset() + offset;
    }

    @Override
    public final int endOffset() {
        // Example: base start 2, offset 3, size 4 gives offsets 5..9.
        return base.startOffset() + offset + size;
    }
}
