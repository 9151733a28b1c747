/*
 * Stand-in for the Play Billing library's one-time purchase offer, under the name the minified
 * library gives it (the library is not on Maven Central). See ko.
 */
package unnamed;

public final class ho {
    /** The formatted price. */
    public String a;
    /** The offer token that a purchase flow is started with. */
    public String b;
    /** The offer id, null for the base offer. */
    public String c;
    /** The purchase option id. */
    public String d;
}
