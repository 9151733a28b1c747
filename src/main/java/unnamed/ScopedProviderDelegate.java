/*
 * Interface that extends ValueSupplier and declares no members of its own.
 */
package unnamed;

public interface ScopedProviderDelegate extends ValueSupplier {
}
