/*
 * View of size elements of base, starting at offset. get and subList check indexes against this
 * view's size, then shift them by offset into base. The backing array and the bounds are reported
 * in terms of base, so getStart and getEnd add this offset to base's own start.
 */
package unnamed;

/** An offset view wrapping another {@link ReadOnlyList}. */
public final class OffsetList extends ImmutableList {

    public final ImmutableList base;

    public final transient int offset;

    public final transient int size;

    public OffsetList(ImmutableList list, int offset, int size) { this.base = list; this.offset = offset; this.size = size; }

    @Override
    public final Object[] getBackingArray() {
        return base.getBackingArray();
    }

    @Override
    public final int size() {
        return size;
    }

    @Override
    public final Object get(int index) {
        DashPrefs.checkElementIndex(index, size);
        return base.get(index + offset);
    }

    @Override
    public final ImmutableList subList(int fromIndex, int toIndex) {
        DashPrefs.checkPositionIndexes(fromIndex, toIndex, size);
        // Bounds are checked against this view, then shifted, and the sublist is taken from base
        // itself.
        return base.subList(fromIndex + offset, toIndex + offset);
    }

    @Override
    public final boolean isSubList() {
        return true;
    }

    @Override
    public final int getStart() {
        return base.getStart() + offset;
    }

    @Override
    public final int getEnd() {
        return base.getStart() + offset + size;
    }
}
