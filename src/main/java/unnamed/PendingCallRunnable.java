/*
 * Runs a deferred delivery of a message to an EcuConnection's listener. The message is dropped if
 * that connection has since closed or been replaced as the current one.
 */
package unnamed;

public final class PendingCallRunnable implements Runnable {
    public final int mode;
    public final EcuConnection owner;
    public final String message;

    public PendingCallRunnable(EcuConnection owner, String message, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Mode 0 goes to onMessage only when the connection is open and is itself the
                // current connection.
                if (!this.owner.closed && EcuConnection.current == this.owner) {
                    this.owner.listener.onMessage(this.message);
                    return;
                }
                return;
            }
            default: {
                if (this.owner.closed) {
                    return;
                }
                // Other modes go to onText if the connection is current or if no connection is
                // current at all. A message whose owner was replaced by another connection is
                // dropped.
                if (EcuConnection.current == this.owner || EcuConnection.current == null) {
                    this.owner.listener.onText(this.message);
                    return;
                }
                return;
            }
        }
    }
}
