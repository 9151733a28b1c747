/*
 * Stand-in for the Play Billing library's pending connection call (the library is not on Maven
 * Central): the client it runs on, the code its outcome is logged under, and the listener that
 * hears how it ended. The stand-in client k2 never starts one, so it never completes paid.
 */
package unnamed;

public final class AsyncBillingCall {
    public final k2 client;
    public final int request;
    private final BillingListener listener;

    public AsyncBillingCall(k2 client, int request, BillingListener listener) {
        this.client = client;
        this.request = request;
        this.listener = listener;
    }

    public void complete(ApiResponse result) {
        listener.onBillingSetupFinished(result);
    }
}
