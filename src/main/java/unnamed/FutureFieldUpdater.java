/*
 * Implements AtomicHelper's field updates for future state with plain writes and locks. setNext
 * and setThread write directly, without locking. The three compare-and-set methods lock the
 * FutureState object and swap its field only when the field holds the expected value.
 */
package unnamed;

public final class FutureFieldUpdater extends AtomicHelper {
	@Override
	public final void setNext(WaiterNode paramWaitNode1, WaiterNode paramWaitNode2) {
		paramWaitNode1.next = paramWaitNode2;
	}

	@Override
	public final void setThread(WaiterNode paramWaitNode, Thread paramThread) {
		paramWaitNode.waiter = paramThread;
	}

	@Override
	public final boolean compareAndSetListeners(FutureState paramAbstractFuture, PendingCallback paramCallbackNode1,
			PendingCallback paramCallbackNode2) {
		synchronized (paramAbstractFuture) {
			// The comparison is by reference (==), not equals. Returning false tells the caller
			// the field changed since it was read.
			if (paramAbstractFuture.listeners == paramCallbackNode1) {
				paramAbstractFuture.listeners = paramCallbackNode2;
				return true;
			}
			return false;
		}
	}

	@Override
	public final boolean compareAndSetValue(FutureState paramAbstractFuture, Object paramObject1, Object paramObject2) {
		synchronized (paramAbstractFuture) {
			if (paramAbstractFuture.value == paramObject1) {
				paramAbstractFuture.value = paramObject2;
				return true;
			}
			return false;
		}
	}

	@Override
	public final boolean compareAndSetWaiters(FutureState paramAbstractFuture, WaiterNode paramWaitNode1, WaiterNode paramWaitNode2) {
		synchronized (paramAbstractFuture) {
			if (paramAbstractFuture.waiters == paramWaitNode1) {
				paramAbstractFuture.waiters = paramWaitNode2;
				return true;
			}
			return false;
		}
	}
}
