package unnamed;

/**
 * A product price query in flight: callback's owner is the listener that gets the merged one-time
 * and subscription offers.
 */
public final class BillingQuery {
    public final MultiCallback callback;

    public BillingQuery(MultiCallback callback) {
        this.callback = callback;
    }
}
