/*
 * An IOException subtype that carries only a message.
 */
package unnamed;

import java.io.IOException;

public final class DataException extends IOException {
      public DataException( String message)  {
        super(message);
    }
}
