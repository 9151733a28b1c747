/*
 * Sends a Play purchase to the server and hands the outcome to PlayBilling's main handler. The
 * request body combines the original request's token and product id with this purchase's token,
 * sku, signature and payload. Any Throwable raised while building the body or sending it becomes
 * an ApiResult with code 0 and no body, so BackgroundTask7 always receives a result.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

public final class PurchaseRunnable implements Runnable {
    public final Context context;
    public final Purchase request;
    public final ResultListener4 listener;
    public final String purchaseToken;
    public final String sku;
    public final String origin;
    public final String signature;
    public final String developerPayload;
    public final boolean silent;

    public PurchaseRunnable(Context context,
        Purchase request,
        String purchaseToken,
        String sku,
        String signature,
        String developerPayload,
        boolean silent,
        ResultListener4 listener,
        String origin,
        String orderId) {
        this.context = context;
        this.request = request;
        this.purchaseToken = purchaseToken;
        this.sku = sku;
        this.signature = signature;
        this.developerPayload = developerPayload;
        this.silent = silent;
        this.listener = listener;
        this.origin = origin;
    }

    @Override
    public final void run() {
        ApiResult result;
        Context context = this.context;
        try {
            Purchase request = this.request;
            JSONObject body = PlayBilling.buildBody(request.purchaseToken, request.productId, purchaseToken, sku, this.signature, developerPayload);
            result = SubscriptionManager.request(context, "POST", "/v1/play/purchase", body, false);
        } catch (Throwable ignored) {
            result = new ApiResult(context, 0, null);
        }
        ApiResult outcome = result;
        // The result is posted through the handler rather than handled on the calling thread.
        PlayBilling.mainHandler.post(new BackgroundTask7(24, this, outcome));
    }
}
