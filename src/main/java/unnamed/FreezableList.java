package unnamed;

/**
 * A repeated field's list that hands out a mutable copy with room for more elements; as a
 * TailableList that copy is its tail.
 */
public interface FreezableList extends TailableList {
    FreezableList copyWithCapacity(int minCapacity);

    @Override
    default TailableList tail(int pos) {
        return copyWithCapacity(pos);
    }
}
