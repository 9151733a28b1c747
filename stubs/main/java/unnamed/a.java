/*
 * Stand-in for the Play Billing library's acknowledge-purchase parameters, under the name the
 * minified library gives it (the library is not on Maven Central): the token of the purchase to
 * acknowledge. The stand-in client k2 refuses every acknowledgement.
 */
package unnamed;

public final class a {
    public String a;
}
