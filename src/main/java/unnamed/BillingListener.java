/*
 * Callbacks for the end of billing setup and for a lost billing-service connection.
 */
package unnamed;

public interface BillingListener {

    void onBillingSetupFinished(ApiResponse billingResult);

    void onBillingServiceDisconnected();

}
