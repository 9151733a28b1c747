package unnamed;

import java.util.ArrayList;

/** Listener that decodes one chunk of an ECU reply into a {@link ValueCache}, then moves on. */
public final class PayloadDecoder implements BaseListener2 {
    /** Cache that receives decoded values and drives the chunk sequence. */
    public final ValueCache owner;
    /** Minimum expected response length. */
    public final int minLength;
    public final EcuConnection sink;
    public final EcuConfig request;
    public final ArrayList pending;
    /** Layout of the fields contained in this reply. */
    public final Counters layout;
    /** Retry count for this chunk. */
    public final int retries;
    /** Index of the chunk this listener is consuming. */
    public final int index;

    public PayloadDecoder(ValueCache owner, int minLength, EcuConnection sink,
                   EcuConfig request, ArrayList pending, int index, int retries, Counters layout) {
        this.owner = owner;
        this.minLength = minLength;
        this.sink = sink;
        this.request = request;
        this.pending = pending;
        this.index = index;
        this.retries = retries;
        this.layout = layout;
    }

    @Override
    public final void onError(String text) {
        // A matching text reply flags the cache and skips to the next chunk.
        if (RamHold.isHeldMessage(text)) {
            owner.aborted = true;
            owner.pendingRefresh = true;
            owner.step(sink, request, pending, index + 1, 0);
            return;
        }
        // Any other text counts as a bad reply for this chunk.
        ValueCache.stepOrRetry(owner, sink, request, pending, index, retries);
    }

    @Override
    public final void onData(byte[] payload) {
        final ArrayList pl = this.pending;
        final EcuConfig rq = this.request;
        final ValueCache os = this.owner;
        // Missing or short reply: retry or move on.
        if (payload == null || payload.length < minLength) {
            int idx = this.index; int ret = this.retries;
            ValueCache.stepOrRetry(os, sink, rq, pl, idx, ret); return;
        }
        // Decode every field of the layout that fits inside the reply.
        final Counters lay = this.layout;
        for (Object entry : lay.entries) {
            PacketField v = (PacketField) entry;
            try {
                // byteOffset is absolute, while the reply starts at layout.height. Example: offset
                // 20 with height 16 reads from byte 4. Fields that fall outside the reply are
                // skipped.
                int offset = v.byteOffset - lay.height;
                if (offset < 0 || offset + ConfigValues.sizeOfDataType(v.encoding) > payload.length) continue;
                long h = ConfigValues.readPackedValue(payload, offset, v.encoding);
                // "bits" fields are shifted and masked from the raw value. A NaN result is not
                // stored, so the previous value stays.
                double val = "bits".equals(v.unit) ? (double) ((h >> v.bitShift) & v.mask()) : v.decode(h);
                if (!Double.isNaN(val)) os.numbers.put(v.name, val);
            } catch (Throwable ignored) {
                // A single field that fails to decode is skipped.
            }
        }
        int next = this.index + 1;
        // Any reply long enough advances to the next chunk, even if some fields were skipped.
        os.step(sink, rq, pl, next, 0);
    }
}
