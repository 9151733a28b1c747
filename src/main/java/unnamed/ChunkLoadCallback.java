/*
 * Continues a chunked read one chunk at a time. When a chunk arrives, its bytes are appended to
 * the shared list and TornRespace is asked to read the next index. A null chunk ends the chain by
 * delivering null to the target. The mode decides which reader carries on: mode 0 uses
 * readChunksAt with an ArrayList extra, and any other mode uses readChunksFrom with a
 * TuneStatusPanel extra. The extra must therefore match the mode, or the cast fails.
 */
package unnamed;

import java.util.ArrayList;

public final class ChunkLoadCallback implements BytesConsumer {
    public final int mode;
    public final ResultListener2 target;
    public final ArrayList chunks;
    public final EcuConfig source;
    public final Object extra;
    /**
     * Position of the chunk just received; the next read is requested at index + 1.
     */
    public final int index;

    public ChunkLoadCallback(ResultListener2 target, ArrayList chunks, EcuConfig source, Object extra, int index, int mode) {
        this.mode = mode;
        this.target = target;
        this.chunks = chunks;
        this.source = source;
        this.extra = extra;
        this.index = index;
    }

    @Override
    public final void consume(byte[] data) {
        int mode = this.mode;
        int index = this.index;
        Object obj = this.extra;
        EcuConfig source = this.source;
        ResultListener2 target = this.target;
        ArrayList nextNames = this.chunks;
        switch (mode) {
            case 0: {
                // A failed read stops the chain at once, and the chunks gathered so far are not
                // passed to the target on this path.
                if (data == null) {
                    target.deliver(null);
                    return;
                } else {
                    // The list is shared across the whole chain, so each callback adds to the same
                    // collection that earlier chunks filled.
                    nextNames.add(data);
                    TornRespace.readChunksAt(source, (ArrayList) obj, index + 1, nextNames, target);
                    return;
                }
            }
            default: {
                if (data == null) {
                    target.deliver(null);
                    return;
                } else {
                    nextNames.add(data);
                    TornRespace.readChunksFrom(source, (TuneStatusPanel) obj, index + 1, nextNames, target);
                    return;
                }
            }
        }
    }
}
