/*
 * Singly linked node pairing a task with the executor it should run on; next is mutable for
 * chaining, and EMPTY_NODE holds null for both task and executor.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class CallbackNode {
        public static final CallbackNode EMPTY_NODE = new CallbackNode(null, null);
        public final Executor executor;
        public CallbackNode next;
        public final Runnable task;

        public CallbackNode(Runnable task, Executor executor) {
            this.task = task;
            this.executor = executor;
        }
    }
