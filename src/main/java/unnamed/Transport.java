/*
 * A marker interface naming a ThrowingBiConsumer as a transport, with no members.
 */
package unnamed;

public interface Transport extends ThrowingBiConsumer {
}
