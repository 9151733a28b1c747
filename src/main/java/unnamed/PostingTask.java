/*
 * When run, wraps its BaselineTable in a kind-2 DispatchTask and submits it to the Dispatcher held
 * in that table's thirdList field.
 */
package unnamed;

public final class PostingTask implements Runnable {

    public final BaselineTable task;

    public PostingTask(BaselineTable task) {
        this.task = task;
    }

    @Override
    public final void run() {
        final BaselineTable stateHolder = this.task;
        final int kind = 2;

        Dispatcher dispatcher = (Dispatcher) stateHolder.thirdList;
        DispatchTask dispatchTask = new DispatchTask(kind, stateHolder);

        dispatcher.submit(dispatchTask);
    }
}
