package unnamed;

/**
 * The keys (offset 0) or the values (offset 1) of an array that alternates keys and values, as
 * a read-only list over that array.
 */
public final class ArrayCollection extends ImmutableList {
    public final transient int offset;
    public final transient int size;
    public final transient Object[] keyValues;

    public ArrayCollection(int offset, int size, Object[] keyValues) {
        this.offset = offset;
        this.size = size;
        this.keyValues = keyValues;
    }

    @Override
    public Object get(int index) {
        DashPrefs.checkElementIndex(index, size);
        Object value = keyValues[index + index + offset];
        value.getClass();
        return value;
    }

    @Override
    public boolean isSubList() {
        return true;
    }

    @Override
    public int size() {
        return size;
    }
}
