package unnamed;

import java.util.Set;

/** A verified revocation list: when the vendor issued it and the licence ids it switches off. */
public final class RevocationList {
    public final long issuedAt;
    public final Set ids;

    public RevocationList(long issuedAt, Set ids) {
        this.issuedAt = issuedAt;
        this.ids = ids;
    }
}
