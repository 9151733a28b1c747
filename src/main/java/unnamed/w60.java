package unnamed;

/**
 * A protocol message, as the codecs see it.
 */
public interface w60 {
}
