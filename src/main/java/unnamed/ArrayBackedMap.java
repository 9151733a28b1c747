package unnamed;

/**
 * An immutable map over one array that alternates keys and values: keyValues[2i] is the key of
 * entry i and keyValues[2i + 1] its value.
 */
public final class ArrayBackedMap extends ImmutableMapBase {
    public final transient Object[] keyValues;
    public final transient int entryCount;

    public ArrayBackedMap(Object[] keyValues, int entryCount) {
        this.keyValues = keyValues;
        this.entryCount = entryCount;
    }

    @Override
    public Object get(Object key) {
        if (key == null) {
            return null;
        }
        for (int i = 0; i < entryCount; i++) {
            if (key.equals(keyValues[2 * i])) {
                return keyValues[2 * i + 1];
            }
        }
        return null;
    }

    @Override
    public int size() {
        return entryCount;
    }
}
