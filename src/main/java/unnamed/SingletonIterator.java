/*
 * Yields its single value, which may be null, exactly once; the done flag is its only state.
 */
package unnamed;

import java.util.NoSuchElementException;

/**
 * Iterates over one element, once.
 */
public final class SingletonIterator extends ReadOnlyIterator {
    public final Object value;
    public boolean done;

    public SingletonIterator(Object value) {
        this.value = value;
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public Object next() {
        // A call after the value is taken throws, as the Iterator contract requires once hasNext
        // is false.
        if (done) {
            throw new NoSuchElementException();
        }
        done = true;
        return value;
    }
}
