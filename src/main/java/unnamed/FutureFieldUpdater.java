package unnamed;

/**
 * Compare-and-set done under the future's own monitor. Each pair method replaces a field only if
 * it still holds the expected reference, and reports whether it did.
 */
public final class FutureFieldUpdater extends AtomicHelper {
	@Override
	public final void onPairChanged(WaitNode paramWaitNode1, WaitNode paramWaitNode2) {
		paramWaitNode1.next = paramWaitNode2;
	}

	@Override
	public final void onThreadEvent(WaitNode paramWaitNode, Thread paramThread) {
		paramWaitNode.owner = paramThread;
	}

	@Override
	public final boolean onValuePair(Futures paramAbstractFuture, CallbackNode paramCallbackNode1,
			CallbackNode paramCallbackNode2) {
		synchronized (paramAbstractFuture) {
			// Compared by identity, not by equals.
			if (paramAbstractFuture.callbacks == paramCallbackNode1) {
				paramAbstractFuture.callbacks = paramCallbackNode2;
				return true;
			}
			return false;
		}
	}

	@Override
	public final boolean onObjectPair(Futures paramAbstractFuture, Object paramObject1, Object paramObject2) {
		synchronized (paramAbstractFuture) {
			if (paramAbstractFuture.result == paramObject1) {
				paramAbstractFuture.result = paramObject2;
				return true;
			}
			return false;
		}
	}

	@Override
	public final boolean onNodePair(Futures paramAbstractFuture, WaitNode paramWaitNode1, WaitNode paramWaitNode2) {
		synchronized (paramAbstractFuture) {
			if (paramAbstractFuture.waiters == paramWaitNode1) {
				paramAbstractFuture.waiters = paramWaitNode2;
				return true;
			}
			return false;
		}
	}
}
