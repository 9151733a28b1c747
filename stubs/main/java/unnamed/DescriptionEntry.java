/*
 * Stand-in for the Play Billing library's copy of a toString helper's value entry (the library is
 * not on Maven Central): one value of a DescriptionBuilder's chain.
 */
package unnamed;

public final class DescriptionEntry {
    public Object value;
    public DescriptionEntry next;
}
