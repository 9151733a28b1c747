/*
 * Immutable value holding a delta, a maximum allowed delay and a set of flags. Equality, hashing
 * and `toString` all use the three fields.
 */
package unnamed;

import java.util.Set;

public final class ConfigValue {
    public final long delta;
    public final long maxAllowedDelay;
    public final Set flags;

    public ConfigValue(long delta, long maxAllowedDelay, Set flags) {
        this.delta = delta;
        this.maxAllowedDelay = maxAllowedDelay;
        this.flags = flags;
    }

    /**
     * `flags` must be non-null here and in `hashCode`, since both dereference it.
     */
    public final boolean equals(Object o) {
        boolean result;
        if (o == this) {
            result = true;
        } else {
            result = false;
            if (o instanceof ConfigValue) {
                ConfigValue other = (ConfigValue) o;
                if (this.delta == other.delta && this.maxAllowedDelay == other.maxAllowedDelay && this.flags.equals(other.flags)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Each long is folded to an int by XOR-ing its high and low halves. The parts are combined in
     * the order delta, `maxAllowedDelay`, flags using multiplier 1000003, so equal objects hash
     * alike.
     */
    public final int hashCode() {
        long j = this.delta;
        return ((((((int) (j ^ (j >>> 32))) ^ 1000003) * 1000003) ^ ((int) ((this.maxAllowedDelay >>> 32) ^ this.maxAllowedDelay))) * 1000003) ^ this.flags.hashCode();
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ConfigValue{delta=");
        sb.append(this.delta);
        sb.append(", maxAllowedDelay=");
        sb.append(this.maxAllowedDelay);
        sb.append(", flags=");
        sb.append(this.flags);
        sb.append("}");
        return sb.toString();
    }
}
