package unnamed;

/**
 * Receives the record of a page write and its read-back check.
 */
public interface ReadCallback3 {
    void onResult(ChunkedMessage result);
}
