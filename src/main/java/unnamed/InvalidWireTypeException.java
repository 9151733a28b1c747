/*
 * Takes no arguments; every instance carries the same fixed message.
 */
package unnamed;

public final class InvalidWireTypeException extends DataException2 {
    public InvalidWireTypeException() {
        super("Protocol message tag had invalid wire type.");
    }
}
