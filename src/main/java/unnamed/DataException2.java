/*
 * Checked IOException subtype that carries only a message and, optionally, a cause.
 */
package unnamed;

import java.io.IOException;

public class DataException2 extends IOException {

    public DataException2(String message) {
        super(message);
    }

    public DataException2(String message, Throwable cause) {
        super(message, cause);
    }
}
