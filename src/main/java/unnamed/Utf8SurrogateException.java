package unnamed;

/**
 * A string holds a surrogate without its other half, so it has no UTF-8 form.
 */
public final class Utf8SurrogateException extends IllegalArgumentException {
    public Utf8SurrogateException(String message) {
        super(message);
    }
}
