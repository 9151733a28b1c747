package unnamed;

import java.util.Collection;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * Spliterators for the read-only collections: ordered, without nulls, and unchanging.
 */
public final class SpliteratorSupport {
    private SpliteratorSupport() {
    }

    public static Spliterator<Object> forCollection(Collection collection) {
        return Spliterators.spliterator(collection,
                Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.IMMUTABLE);
    }
}
