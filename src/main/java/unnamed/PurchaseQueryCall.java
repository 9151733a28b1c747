/*
 * Makes one billing-service request on the executor thread and always returns a Bundle. If no
 * service is bound, or the call throws, it returns an error bundle instead of the service reply.
 * The service reference is read under the client's lock, and the remote call itself runs outside
 * that lock.
 */
package unnamed;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.DeadObjectException;

import java.util.concurrent.Callable;

/**
 * Calls the billing service with the stored request and returns its result bundle, or an error
 * bundle when the service is missing or the call fails.
 */
public final class PurchaseQueryCall implements Callable {

    public final k2 client;
    public final int apiVersion;
    public final String sku;
    public final String productType;
    public final Bundle extras;

    public PurchaseQueryCall(k2 client, int apiVersion, String sku, String productType, Object params, Bundle extras) {
        this.client = client;
        this.apiVersion = apiVersion;
        this.sku = sku;
        this.productType = productType;
        this.extras = extras;
    }

    @Override
    public final Object call() {
        k2 billingClient = this.client;
        int apiVersion = this.apiVersion;
        String sku = this.sku;
        String productType = this.productType;
        Bundle bundle = this.extras;
        BaseBundle result;
        try {
            SessionProxy billingService;
            // Takes a snapshot of the service under the client lock, so a disconnect that clears
            // the field cannot race with the null check below.
            synchronized (billingClient.lock) {
                billingService = billingClient.service;
            }
            // With no bound service, the call reports a disconnection with SERVICE_RESET_TO_NULL
            // and never reaches the remote call.
            if (billingService == null) {
                return BillingCodes.errorBundle(BillingResults.disconnected, UpdateStatus.SERVICE_RESET_TO_NULL);
            }
            String packageName = billingClient.context.getPackageName();
            return ((SessionProxy) billingService).sendBundleWithId(apiVersion, packageName, sku, productType, bundle);
        } catch (DeadObjectException e) {
            String format = ErrorFormatter.describe(e);
            result = BillingCodes.errorBundle(BillingResults.disconnected, UpdateStatus.LAUNCH_BILLING_FLOW_EXCEPTION);
            // Log details are attached only when the formatter produced a description.
            if (format != null) {
                result.putString("ADDITIONAL_LOG_DETAILS", format);
            }
        } catch (Exception e) {
            String format = ErrorFormatter.describe(e);
            result = BillingCodes.errorBundle(BillingResults.error, UpdateStatus.LAUNCH_BILLING_FLOW_EXCEPTION);
            if (format != null) {
                result.putString("ADDITIONAL_LOG_DETAILS", format);
            }
        }
        return result;
    }
}
