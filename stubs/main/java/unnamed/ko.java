/*
 * Stand-in for the Play Billing library's product details, under the name the minified library
 * gives it (the library is not on Maven Central). Only Play's billing service makes one, and the
 * stand-in client k2 never reaches it, so no product is ever offered through it.
 */
package unnamed;

import java.util.List;

public final class ko {
    /** The product id. */
    public String c;
    /** The subscription offers (jo), null for a one-time product. */
    public List h;
    /** The one-time purchase offers (ho), null for a subscription. */
    public List i;

    /** The first one-time purchase offer, or null. */
    public ho a() {
        return i == null || i.isEmpty() ? null : (ho) i.get(0);
    }
}
