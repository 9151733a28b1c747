/*
 * Marker type that adds no members to ThrowingBiConsumer.
 */
package unnamed;

public interface DataSource extends ThrowingBiConsumer {
}
