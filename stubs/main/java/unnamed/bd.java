/*
 * Stand-in for a Play Billing library class under the name the minified library gives it (the
 * library is not on Maven Central). The app uses this one name both for the in-app message
 * parameters (the message types to show) and for a subscription offer's list of pricing phases.
 * Only Play's billing service fills the phases, and the stand-in client k2 never reaches it.
 */
package unnamed;

import java.util.List;
import java.util.Set;

public final class bd {
    /** The pricing phases (PriceEntry), in order. */
    public List a;
    /** The in-app message types to show. */
    public final Set types;

    public bd(Set types) {
        this.types = types;
    }
}
