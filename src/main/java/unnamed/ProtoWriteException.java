package unnamed;

import java.io.IOException;

/**
 * Writing an encoded message failed, for example because the output ran out of space.
 */
public final class ProtoWriteException extends IOException {
    public ProtoWriteException(String message) {
        super(message);
    }

    public ProtoWriteException(Throwable cause) {
        super(cause);
    }
}
