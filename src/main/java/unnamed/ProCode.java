package unnamed;

/**
 * A kept Pro code: the Pro key it was bought under (its sku reads "pro_" + key), the signed code
 * itself, when it ends and whether the revocation list switched it off.
 */
public final class ProCode {
    public final String key;
    public final String code;
    public final long expiresAt;
    public final boolean revoked;

    public ProCode(Entitlement e) {
        this.key = e.sku.startsWith("pro_") ? e.sku.substring(4) : null;
        this.code = e.code;
        this.expiresAt = e.remainingMillis;
        this.revoked = e.disabled;
    }

    public boolean isValid() {
        return key != null && !key.isEmpty() && code != null;
    }
}
