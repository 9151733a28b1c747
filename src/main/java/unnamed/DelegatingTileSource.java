/*
 * SourceWrapper that only passes the given SourceHandle to its superclass.
 */
package unnamed;

public final class DelegatingTileSource extends SourceWrapper {
    public DelegatingTileSource(SourceHandle source) {
        super(source);
    }
}
