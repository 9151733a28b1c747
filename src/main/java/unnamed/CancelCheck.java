package unnamed;

/**
 * Asked between the pages of a tune upload: true stops it.
 */
public interface CancelCheck {
    boolean isCancelled();
}
