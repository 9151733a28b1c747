/*
 * Stateless encoder, shared through a single instance, that writes a BatchedLogRequest's
 * logRequests list under the field key "logRequest".
 */
package unnamed;

import java.io.IOException;

public final class LogRequestEncoder implements DataSource {

    public static final LogRequestEncoder instance = new LogRequestEncoder();

    public static final FieldDescriptor2 LOG_REQUEST_KEY;

    /**
     * obj must be a BatchedLogRequest and obj2 a ValueWriter; any other types throw
     * ClassCastException.
     */
    @Override
    public final void accept(Object obj, Object obj2) throws IOException {
        ((ValueWriter) obj2).writeObject(LOG_REQUEST_KEY, ((BatchedLogRequest) ((LogRequest) obj)).logRequests);
    }

    static {
        LOG_REQUEST_KEY = FieldDescriptor2.of("logRequest");
    }
}
