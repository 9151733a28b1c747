/*
 * Immutable pairing of an install status with the wait in milliseconds before the next request,
 * compared, hashed and printed by both fields together.
 */
package unnamed;

public final class BackendResponse {
    public final InstallStatus status;
    public final long nextRequestWaitMillis;

    public BackendResponse(InstallStatus status, long nextRequestWaitMillis) {
        // A null status is refused at construction, so equals and hashCode can call status methods
        // without checks.
        if (status == null) {
            DatabaseMapper.throwNullPointer("Null status");
            throw null;
        }
        this.status = status;
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof BackendResponse) {
            BackendResponse that = (BackendResponse) obj;
            if (this.status.equals(that.status)
                    && this.nextRequestWaitMillis == that.nextRequestWaitMillis) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes the status hash with 1000003 and XORs in the long wait folded to 32 bits, its high
        // half XORed onto its low half.
        return (((this.status.hashCode() ^ 1000003) * 1000003)
                ^ ((int) (this.nextRequestWaitMillis ^ (this.nextRequestWaitMillis >>> 32))));
    }

    @Override
    public final String toString() {
        return "BackendResponse{status=" + this.status + ", nextRequestWaitMillis=" +
                this.nextRequestWaitMillis + "}";
    }
}
