/*
 * Stand-in for the Play Core task (the in-app update library is not on Maven Central): it holds
 * one result or exception, set once through TaskCompleter, and hands itself to the listeners that
 * its handler (a ResultHandler in mode 8) keeps. No Play service ever completes it here except
 * through the app's own completer.
 */
package unnamed;

public final class Task2 {
    public final Object lock = new Object();
    public final ResultHandler handler = new ResultHandler(8);
    public boolean done;
    public Object result;
    public Exception exception;

    public final boolean isComplete() {
        synchronized (lock) {
            return done;
        }
    }

    public final Object getResult() {
        synchronized (lock) {
            if (!done) throw new IllegalStateException("Task is not yet complete");
            if (exception != null) throw new RuntimeException(exception);
            return result;
        }
    }

    public final Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }
}
