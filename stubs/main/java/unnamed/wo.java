/*
 * Stand-in for the Play Billing library's product details query parameters, under the name the
 * minified library gives it (the library is not on Maven Central). It holds the asked products
 * (xo) for the stand-in client k2, which asks no one.
 */
package unnamed;

import java.util.List;

public final class wo {
    public List a;

    public void a(List products) {
        a = products;
    }
}
