/*
 * Completes a Task2 at most once, with either an exception or a result. The done check and the
 * write happen together under the task's lock, so a later completion of either kind is ignored,
 * and listeners are notified after the lock is released.
 */
package unnamed;

public final class TaskCompleter {
    public final Task2 completion = new Task2();

    public final void setException(Exception exc) {
        Task2 task2 = this.completion;
        synchronized (task2.lock) {
            if (task2.done) {
                return;
            }
            task2.done = true;
            task2.exception = exc;
        }
        ((ResultHandler) task2.handler).notifyListeners(task2);
    }

    public final void setResult(ConnectionInfo connectionInfo) {
        Task2 task2 = this.completion;
        synchronized (task2.lock) {
            if (task2.done) {
                return;
            }
            task2.done = true;
            task2.result = connectionInfo;
        }
        ((ResultHandler) task2.handler).notifyListeners(task2);
    }
}
