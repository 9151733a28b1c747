package unnamed;

/** A purchase as the Play store reports it: pending until paid, on hold while a subscription's payment fails. */
public final class Purchase {
    public final String productId;
    public final String purchaseToken;
    public final String orderId;
    public final boolean pending;
    public final boolean acknowledged;
    public final boolean autoRenewing;
    public final boolean onHold;
    public final long purchaseTime;

    public Purchase(String productId, String purchaseToken, String orderId, boolean pending,
                    boolean acknowledged, boolean autoRenewing, boolean onHold, long purchaseTime) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.pending = pending;
        this.acknowledged = acknowledged;
        this.autoRenewing = autoRenewing;
        this.onHold = onHold;
        this.purchaseTime = purchaseTime;
    }
}
