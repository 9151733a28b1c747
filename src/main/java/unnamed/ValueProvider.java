/*
 * Single-method source of a value, returned from provide().
 */
package unnamed;

public interface ValueProvider {

    Object provide();
}
