/*
 * Runnable that holds a listener call to make later: op 0 calls onFlag with the stored name and
 * flag, and any other op calls onText with the same arguments.
 */
package unnamed;

public final class DeferredCall implements Runnable {
        public final int op;
        public final TelemetryListener target;

        public final String name;

        public final boolean flag;

        public DeferredCall(TelemetryListener target, String name, boolean flag, int op) {
            this.op = op;
            this.target = target;
            this.name = name;
            this.flag = flag;
        }
        @Override
        public final void run() {
            switch (op) {
                case 0:
                    target.onFlag(name, flag);
                    return;
                default:
                    target.onText(name, flag);
                    return;
            }
        }
    }
