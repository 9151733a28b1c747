/*
 * Stand-in for the Play Billing library's asked product (id and type), under the name the minified
 * library gives it (the library is not on Maven Central). It keeps what it was built from.
 */
package unnamed;

public final class xo {
    public final Object product;

    public xo(Object product) {
        this.product = product;
    }
}
