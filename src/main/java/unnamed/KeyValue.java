/*
 * Copies a TaggedCallback's payload as key and target as value, both cast to String.
 */
package unnamed;

public final class KeyValue { public final String key, value; public KeyValue(TaggedCallback p) { key = (String) p.payload; value = (String) p.target; } }
