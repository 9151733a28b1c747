package unnamed;

public final class WaiterNode {
    public static final WaiterNode SENTINEL;
    public volatile Thread waiter;
    public volatile WaiterNode next;

    static {
        // The shared marker node, with no waiting thread.
        SENTINEL = new WaiterNode(0);
    }

    /**
     * Records the calling thread as this node's waiter through the shared atomics helper.
     */
    public WaiterNode() {
        Thread thread = Thread.currentThread();
        FutureState.helper.setNodeOwner(this, thread);
    }

    // Creates a node that is not bound to the current thread.
    public WaiterNode(int marker) {}
}
