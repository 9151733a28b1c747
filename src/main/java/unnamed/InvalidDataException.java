package unnamed;

/**
 * A protocol message whose data can't be read: a field with a wire type that is not one of the
 * known ones.
 */
public class InvalidDataException extends DataException2 {

    public InvalidDataException(String message) {
        super(message);
    }
}
