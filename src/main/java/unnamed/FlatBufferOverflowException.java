package unnamed;

import java.io.IOException;

/**
 * Thrown when a CodedOutputStream writing to a flat byte array runs out of space.
 */
public final class FlatBufferOverflowException extends IOException {
    public FlatBufferOverflowException(long position, long limit, int length, IndexOutOfBoundsException cause) {
        super(
            "CodedOutputStream was writing to a flat byte array and ran out of space.: " + ("Pos: " + position + ", limit: " + limit + ", len: " + length),
            cause
        );
    }

    public FlatBufferOverflowException(String message, Throwable cause) {
        super(message, cause);
    }
}
