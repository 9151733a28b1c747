/*
 * Holds one entitlement as final purchase fields plus two mutable ones, code and disabled, that
 * are filled in after construction. The status checks derive everything from stored values: expiry
 * from remainingMillis, plan from an exact, case-sensitive match on planType.
 */
package unnamed;

import java.util.Set;

// Subscription entitlement record.
public final class Entitlement {
    public final Set features;
    // Plan type, e.g. "trial" or "plus"
    public final String planType;
    public final String sku;
    public final long startTime;
    public final long remainingMillis;
    public final String purchaseToken;
    public final String signature;
    public final String developerPayload;
    public final boolean autoRenewing;
    // the code this entitlement was read from, and whether the revocation list switched it off
    public String code;
    public boolean disabled;

    public Entitlement(Set features, String planType, String sku, long startTime, long remainingMillis,
                       String purchaseToken, String signature, String developerPayload, boolean autoRenewing) {
        this.features = features;
        this.planType = planType;
        this.sku = sku;
        this.startTime = startTime;
        this.remainingMillis = remainingMillis;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        this.developerPayload = developerPayload;
        this.autoRenewing = autoRenewing;
    }

    public final boolean isExpired() {
        // Zero counts as expired, as does any negative remainder; remainingMillis 0 gives true, 1
        // gives false.
        return remainingMillis <= 0L;
    }

    public final boolean isPlus() {
        // Calling equals on the literal keeps a null planType from throwing; null simply yields
        // false here and in isTrial.
        return "plus".equals(planType);
    }

    public final boolean isTrial() {
        return "trial".equals(planType);
    }
}
