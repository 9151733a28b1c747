/*
 * Pairs an executor with one listener and decides, per task, whether to post a runnable for it.
 * The constructor that ran fixes mode: 0 with a BillingEventLogger, 1 with an ErrorCallback, 2
 * with a Callback2. dispatch then posts in mode 0 for every task, in mode 1 only while the task is
 * incomplete, and in mode 2 only once it is complete.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class CallbackDispatcher {
	public final int mode;

	public final Object lock;

	public final Executor executor;

	public final Object listener;

	public CallbackDispatcher(Executor paramExecutor, BillingEventLogger paramBillingEventLogger) {
		this.mode = 0;
		this.lock = new Object();
		this.executor = paramExecutor;
		this.listener = paramBillingEventLogger;
	}

	public CallbackDispatcher(Executor paramExecutor, Callback2 paramCallback2) {
		this.mode = 2;
		this.lock = new Object();
		this.executor = paramExecutor;
		this.listener = paramCallback2;
	}

	public CallbackDispatcher(Executor paramExecutor, ErrorCallback paramErrorCallback) {
		this.mode = 1;
		this.lock = new Object();
		this.executor = paramExecutor;
		this.listener = paramErrorCallback;
	}

	/**
	 * Mode 0 path: wraps this dispatcher and the task in a TaskDispatcher and always posts it,
	 * whatever the task's state.
	 */
	private final void postTask(Task2 paramTask) {
		synchronized (this.lock) {
		}
		this.executor.execute(new TaskDispatcher(this, paramTask));
	}

	/**
	 * Mode 1 path: a task that is already complete posts nothing.
	 */
	private final void postIfIncomplete(Task2 paramTask) {
		if (!paramTask.isComplete()) {
			synchronized (this.lock) {
			}
			this.executor.execute(new AsyncTaskRunnable(7, this, paramTask));
		}
	}

	public final void dispatch(Task2 paramTask) {
		switch (this.mode) {
		case 0:

			postTask(paramTask);
			return;

		case 1:

			postIfIncomplete(paramTask);
			return;

		default:
			// Mode 2 path, the reverse of mode 1: an incomplete task posts nothing, and a complete
			// one gets AsyncTaskRunnable variant 8.
			if (paramTask.isComplete()) {
				synchronized (this.lock) {
				}
				this.executor.execute(new AsyncTaskRunnable(8, this, paramTask));
			}
			return;
		}

	}
}
