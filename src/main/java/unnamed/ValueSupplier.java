/*
 * A single-method interface that returns an untyped Object on request.
 */
package unnamed;

public interface ValueSupplier {

    Object get();

}
