/*
 * Stand-in for the Play Billing library's subscription offer, under the name the minified library
 * gives it (the library is not on Maven Central). See ko.
 */
package unnamed;

public final class jo {
    /** The base plan id. */
    public String a;
    /** The offer id, null for the base plan itself. */
    public String b;
    /** The offer token that a purchase flow is started with. */
    public String c;
    /** The pricing phases. */
    public bd d;
}
