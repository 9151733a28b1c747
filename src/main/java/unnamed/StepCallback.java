package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A step of buying the offer held by task (BackgroundTask2's purchase job), run once Play billing
 * has connected (kind 0) or has failed to (kind 1). The purchase listener in task.context hears
 * any code other than OK at once; a flow that starts reports through the client's own listener.
 */
public final class StepCallback implements Runnable {
    public final BackgroundTask2 task;
    public final int kind;

    public StepCallback(BackgroundTask2 task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void run() {
        ItemsCallback listener = (ItemsCallback) task.context;
        if (kind != 0) {
            listener.onItems(BillingHelper.lastErrorCode, Collections.EMPTY_LIST);
            return;
        }
        Activity activity = (Activity) task.detail;
        ProductOffer offer = (ProductOffer) task.payload;
        Purchase replaced = (Purchase) task.owner;
        int code;
        try {
            // One product with the offer's token; the buyer id is the hashed account or key.
            ArrayList products = new ArrayList();
            products.add(new ValueTag(new TaggedPair(0, offer.code, BillingHelper.productsById.get(offer.productId))));
            // A purchase being replaced gives its token; without one the flow is a new purchase.
            RecordFactory update = new RecordFactory();
            update.items = replaced == null ? null : replaced.purchaseToken;
            update.enabled = true;
            BillingRequest params = new CrankingSettingsHolder(task.extra, products, update, 0).buildProductQuery();
            code = BillingHelper.billingClient.l(activity, params).responseCode;
        } catch (Throwable t) {
            // Parameters that the flow refuses count as a developer error (5).
            DiagnosticLog.log("BILLING", "Play billing: no purchase flow (" + t.getClass().getSimpleName() + ")");
            code = 5;
        }
        if (code != 0) {
            listener.onItems(code, Collections.EMPTY_LIST);
        }
    }
}
