/*
 * Immutable value holding a backend name, optional extra bytes and a priority. Equality and
 * hashing compare the bytes by content, so two instances with the same values are equal and share
 * a hash code. builder returns a CrankingSettingsHolder with DEFAULT priority already stored in
 * its tertiary field.
 */
package unnamed;

import android.util.Base64;

import java.util.Arrays;

public final class TransportContext {
    public final String backendName;
    public final byte[] extras;
    public final Priority priority;

    public TransportContext(final String backendName, final byte[] extras, final Priority priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    public static CrankingSettingsHolder builder() {
        final CrankingSettingsHolder crankingSettingsHolder = new CrankingSettingsHolder(1);
        final Priority priority = Priority.DEFAULT;
        if (priority != null) {
            crankingSettingsHolder.tertiary = priority;
            return crankingSettingsHolder;
        }
        DatabaseMapper.throwNullPointer("Null priority");
        return null;
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // All three fields must match, and the byte arrays are compared element by element instead
        // of by reference.
        if (o instanceof TransportContext) {
            final TransportContext transportContext = (TransportContext)o;
            if (this.backendName.equals(transportContext.backendName) && Arrays.equals(this.extras, transportContext.extras) && this.priority.equals(transportContext.priority)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Each field's hash is mixed in with XOR and a multiplier of 1000003, in the same order
        // the fields are compared in equals.
        final int h = ((this.backendName.hashCode() ^ 0xF4243) * 1000003 ^ Arrays.hashCode(this.extras)) * 1000003;
        return this.priority.hashCode() ^ h;
    }

    @Override
    public final String toString() {
        String s;
        // Null extras print as an empty string; otherwise the bytes print as Base64 with flag 2
        // (NO_WRAP), so no line breaks appear.
        if (this.extras == null) {
            s = "";
        }
        else {
            s = Base64.encodeToString(this.extras, 2);
        }
        return Utils.appendAndBuild(new StringBuilder("TransportContext(").append(this.backendName).append(", ").append(this.priority).append(", "), s, ")");
    }
}
