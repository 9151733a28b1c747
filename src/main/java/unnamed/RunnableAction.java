package unnamed;

/**
 * Runs a deferred action on target; kind selects which. Kind 7: Play billing did not connect to
 * acknowledge the purchase held by target (a BackgroundTask7), so it stays unacknowledged.
 */
public final class RunnableAction implements Runnable {
    public final int kind;
    public final Object target;

    public RunnableAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        Purchase purchase = (Purchase) ((BackgroundTask7) target).target;
        DiagnosticLog.log("BILLING", "Play billing: not acknowledged " + purchase.productId
                + " (not connected)");
    }
}
