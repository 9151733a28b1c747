/*
 * Base for read-only collections. Every mutator is final and throws UnsupportedOperationException.
 * Subclasses supply size, copyInto and the iteration hooks. A subclass that exposes a backing
 * array with start and end bounds lets toArray copy that range directly; otherwise toArray sizes
 * an array and has copyInto fill it.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Spliterator;

public abstract class ImmutableCollectionBase extends AbstractCollection implements Serializable {
    public static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * getStart and getEnd are only called when getBackingArray returns non-null, so subclasses
     * with no backing array can keep these throwing defaults.
     */
    public int getStart() {
        throw new UnsupportedOperationException();
    }

    public int getEnd() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean add(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean remove(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection newElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean removeAll(Collection oldElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean retainAll(Collection elementsToKeep) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException();
    }

    public abstract ImmutableList elementIterator();

    /**
     * For an empty collection this returns the shared EMPTY_ARRAY itself, because an array of
     * length 0 already fits.
     */
    public final Object[] toArray() {
        return toArray(EMPTY_ARRAY);
    }

    public final Object[] toArray(Object[] other) {
        Objects.requireNonNull(other);
        int size = size();
        int dstSize = other.length;
        Object[] elements;

        // The new array keeps the argument's runtime type: size 3 with a String[1] argument gives
        // a String[3], or a typed range copy of the backing array.
        if (dstSize < size) {
            Object[] array = getBackingArray();
            if (array != null)
                return Arrays.copyOfRange(array, getStart(), getEnd(), (Class<? extends Object[]>) other.getClass());

            if (dstSize != 0) other = Arrays.copyOf(other, 0);
            elements = Arrays.copyOf(other, size);
        } else {
            elements = other;
            // As Collection.toArray requires, when the array is longer than needed the slot right
            // after the last element is set to null: size 2 in a length-5 array nulls index 2.
            if (dstSize > size)
                elements[size] = null;
        }
        copyInto(elements);

        return elements;
    }

    public Object[] getBackingArray() {
        return null;
    }

    public abstract boolean isSubList();
    /**
     * Writes the elements into dst from the start; toArray relies on it to fill whichever array it
     * picked.
     */
    public abstract int copyInto(Object[] dst);

    /**
     * Spliterator creation is delegated to SpliteratorSupport, which works from this collection.
     */
    public final Spliterator<Object> spliterator() {
        return SpliteratorSupport.forCollection(this);
    }
}
