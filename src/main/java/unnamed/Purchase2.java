package unnamed;

/**
 * A Play purchase as this device keeps it in play.json: the SHA-256 of its token, the product,
 * plan and order, its kind ("plus", "pro", "upgrade", "track"), the code or key the server
 * returned for it, and its status (0 pending, 1 unconfirmed, 2 confirmed, 3 not upgradable, 4
 * gone, 5 waiting for activation).
 */
public final class Purchase2 {
    public final String hash;
    public final String productId;
    public final String plan;
    public final String orderId;
    public final String kind;
    public final String secret;
    public final int status;
    public final long time;
    public final String subscriptionId;

    public Purchase2(String hash, String productId, String plan, String orderId, String kind,
                     String secret, int status, long time, String subscriptionId) {
        this.hash = hash;
        this.productId = productId;
        this.plan = plan;
        this.orderId = orderId;
        this.kind = kind;
        this.secret = secret;
        this.status = status;
        this.time = time;
        this.subscriptionId = subscriptionId;
    }

    /** A copy with the new status; kind and secret change only where given. */
    public Purchase2 withStatus(int newStatus, String newKind, String newSecret) {
        return new Purchase2(hash, productId, plan, orderId, newKind != null ? newKind : kind,
                newSecret != null ? newSecret : secret, newStatus, time, subscriptionId);
    }

    /** The store reports it gone (refunded or revoked). */
    public boolean isExpired() {
        return status == 4;
    }

    public boolean isPro() {
        return "pro".equals(kind) || "upgrade".equals(kind);
    }
}
