/*
 * Skips capturing the call stack, which makes the exception cheaper to create; its trace is always
 * empty.
 */
package unnamed;

import java.util.concurrent.TimeoutException;

// TimeoutException that records no stack trace
public final class StacklessTimeoutException extends TimeoutException {
    public StacklessTimeoutException(String m) {
        super(m);
    }

    @Override
    public final synchronized Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
