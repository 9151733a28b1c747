/*
 * Stand-in for the Play Billing library's pricing phase, under the name the minified library gives
 * it (the library is not on Maven Central). See ko.
 */
package unnamed;

public final class io {
    /** The formatted price. */
    public String a;
}
