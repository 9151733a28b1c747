/*
 * Bundles several suppliers, a callback and a factory. Closing it closes only the resource
 * supplied by connectionProvider.
 */
package unnamed;

import java.io.Closeable;

public final class ResourceHolder implements Closeable {
    public ValueSupplier primaryProvider;
    public MultiCallback helper;
    public ValueSupplier secondaryProvider;
    public ServiceFactory settings;
    /**
     * close() calls get() on this supplier and casts the result to ClosableResource, so it must be
     * set before close and must supply that type.
     */
    public ValueSupplier connectionProvider;
    public ValueSupplier cacheProvider;

    @Override
    public final void close() {
        ((ClosableResource) this.connectionProvider.get()).close();
    }

}
