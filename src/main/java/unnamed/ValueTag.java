/*
 * Copies a TaggedPair with its fields swapped: value becomes tag, and tag becomes value.
 */
package unnamed;

public final class ValueTag {
    public final ValueData tag;
    public final String value;

    public ValueTag(TaggedPair c) {
        tag = (ValueData) c.value;
        value = (String) c.tag;
    }
}
