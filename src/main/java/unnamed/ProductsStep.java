package unnamed;

import java.util.Collections;

/**
 * A step of loading the offers for host (a BackgroundTask7 whose target is the listener), run once
 * Play billing has connected (kind 0) or has failed to (kind 1).
 */
public final class ProductsStep implements Runnable {
    public final BackgroundTask7 host;
    public final int kind;

    public ProductsStep(BackgroundTask7 host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            // The one-time products first; their answer asks for the subscription's offers and
            // the merged list reaches the listener.
            BillingQuery query = new BillingQuery(new MultiCallback(29, host.target));
            BillingHelper.queryPrices("inapp", new String[]{"dashforge_plus", "dashforge_pro", "dashforge_pro_upgrade"},
                    new MultiCallback(29, query));
            return;
        }
        ((ListResultListener) host.target).onResult(BillingHelper.lastErrorCode, Collections.EMPTY_LIST);
    }
}
