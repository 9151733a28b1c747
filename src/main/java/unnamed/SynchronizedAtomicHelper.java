/*
 * Carries out a future's state updates by locking on the future itself, so each read-compare-write
 * on its listeners, waiters or value happens under that one monitor. The two create methods swap
 * in a sentinel and return the previous list. The three compare-and-set methods replace a field
 * only while it still holds the expected reference. Setting a waiter's thread and its next link
 * are plain writes without a lock.
 */
package unnamed;

// Lock-based fallback for the atomic field updates of a future's state.
public final class SynchronizedAtomicHelper extends LapStorage {
    public SynchronizedAtomicHelper() {
    }

    @Override
    public final PendingCallback createRootNode(FutureState future) {
        PendingCallback callback = PendingCallback.EMPTY;
        synchronized (future) {
            PendingCallback current = future.listeners;
            if (current != callback) {
                future.listeners = callback;
            }
            return current;
        }
    }

    @Override
    public final WaiterNode createLeafNode(FutureState future) {
        // Same swap for the waiters, with SENTINEL marking the list as already taken.
        WaiterNode node = WaiterNode.SENTINEL;
        synchronized (future) {
            WaiterNode current = future.waiters;
            if (current != node) {
                future.waiters = node;
            }
            return current;
        }
    }

    @Override
    public final void linkNodes(WaiterNode parent, WaiterNode child) {
        parent.next = child;
    }

    @Override
    public final void setNodeOwner(WaiterNode node, Thread threadValue) {
        node.waiter = threadValue;
    }

    @Override
    public final boolean replaceChild(FutureState future, PendingCallback expected, PendingCallback replacement) {
        synchronized (future) {
            // The match is by reference (==), not equals, so an equal but distinct object does not
            // count and the field is left unchanged.
            if (future.listeners == expected) {
                future.listeners = replacement;
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean compareAndSetValue(FutureState node, Object expected, Object replacement) {
        synchronized (node) {
            // Also a reference comparison: the value is replaced only if it is the very object
            // passed as expected.
            if (node.value == expected) {
                node.value = replacement;
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean compareAndSetNode(FutureState node, WaiterNode expected, WaiterNode replacement) {
        synchronized (node) {
            if (node.waiters == expected) {
                node.waiters = replacement;
                return true;
            }
            return false;
        }
    }
}
