/*
 * Checks one block of a paged write once the device answers, then either reports a problem or
 * moves on to the next block. onResponse and onError both feed verify, which first settles a write
 * whose ack was lost by its error text and read-back, then compares the read-back with the block's
 * payload. The block list, record factory and callback are shared with
 * MemoryBlockReader.writeBlocks, which is called again with blockIndex + 1 after a match. The
 * blocks are therefore written strictly one after another, and any failure ends the chain.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Verifies one written page: checks the ack and the read-back, reports any mismatch, and
 * continues the write chain with {@link MemoryBlockReader#writeBlocks}.
 */
public final class PageWriteVerifier implements BaseListener2 {

    public final TuneMode tuneMode;
    /**
     * Element 0 tells whether this block's write was acked; this class reads the one-element array
     * but never writes it.
     */
    public final boolean[] acked;
    public final int writeFlags;
    public final EcuConfig ecuConfig;
    public final ArrayList blocks;
    public final RecordFactory records;
    public final Context context;
    public final IndexedBlob block;
    /**
     * Zero-based position of block within blocks; the next write starts at blockIndex + 1.
     */
    public final int blockIndex;
    public final int pageId;
    /**
     * Element 0 holds the ack's error text, or null; it picks the failure class and the reported
     * detail.
     */
    public final String[] ackError;
    public final ReadCallback3 callback;
    public final ExportResult exportResult;

    public PageWriteVerifier(boolean[] acked, RecordFactory records, ArrayList blocks, Context context, IndexedBlob block, int blockIndex, String[] ackError, int pageId, ReadCallback3 callback, EcuConfig ecuConfig, TuneMode tuneMode, int writeFlags, ExportResult exportResult) {
        this.acked = acked;
        this.records = records;
        this.blocks = blocks;
        this.context = context;
        this.block = block;
        this.blockIndex = blockIndex;
        this.ackError = ackError;
        this.pageId = pageId;
        this.callback = callback;
        this.ecuConfig = ecuConfig;
        this.tuneMode = tuneMode;
        this.writeFlags = writeFlags;
        this.exportResult = exportResult;
    }

    // Classifies an unacked write by its error and read-back, then compares the read-back with the payload.
    public final void verify(String error, byte[] readBack) {
        // An acked write has changed the device, whatever the read-back shows.
        if(this.acked[0]) {
            this.records.enabled = true;
        }

        String prefix = "";
        // The block-position prefix is only added when the page is split; e.g. blockIndex 0 of 3
        // blocks formats block.index, 1 and 3.
        if(this.blocks.size() > 1) {
            prefix = TuneUtil.formatText(this.context, 1554, new Object[]{Integer.valueOf(this.block.index), Integer.valueOf(this.blockIndex + 1), Integer.valueOf(this.blocks.size())});
        }

        VerifyStatus status = VerifyStatus.VERIFIED;
        // Without an ack the write may or may not have landed, so it is classified before the
        // normal read-back check.
        if(!this.acked[0]) {
            String ackMessage = this.ackError[0];
            byte[] expected = this.block.payload;
            boolean queued = EcuConnection.current instanceof DeviceCommandQueue;
            // Not connected, not unlocked or a held-page message means the write never reached the
            // ECU, so these always fail whatever the read-back.
            if(!"not connected".equals(ackMessage) && !"not unlocked".equals(ackMessage) && !RamHold.isHeldMessage(ackMessage)) {
                // The read-back may be longer than the payload; only its first payload.length
                // bytes must match for the lost ack to count as verified.
                if(readBack != null && expected != null && readBack.length >= expected.length && Arrays.equals(Arrays.copyOf(readBack, expected.length), expected)) {
                    status = VerifyStatus.VERIFIED;
                } else if(!queued && (ackMessage == null || !ackMessage.startsWith("ECU error"))) {
                    status = VerifyStatus.MAYBE;
                } else {
                    status = VerifyStatus.FAILED;
                }
            } else {
                status = VerifyStatus.FAILED;
            }

            // Both VERIFIED and MAYBE may have changed ECU memory, so the page's key is queued for
            // burning unless TuneController2 is active.
            if(status != VerifyStatus.FAILED) {
                this.records.enabled = true;
                int page = this.pageId;
                if(!TuneController2.isActive()) {
                    BurnHelper.pendingKeys.add(BurnHelper.pageKey(page));
                } else {
                    HashMap pending = BurnHelper.pendingPagesByKey;
                }
            }

            // MAYBE and FAILED both end the chain here with an unflagged record, so later blocks
            // are not written.
            if(status != VerifyStatus.VERIFIED) {
                ReadCallback3 target = this.callback;
                RecordFactory factory = this.records;
                int count = this.blocks.size();
                Context ctx = this.context;
                String reason = this.ackError[0];
                String detail;
                if(reason != null) {
                    detail = RamHold.expandHeldMessage(ctx, reason);
                } else {
                    detail = TuneUtil.getStringOrFallback(ctx, 1556);
                }

                target.onResult(factory.createRecord(count, TuneUtil.formatText(ctx, 1555, new Object[]{prefix, detail}), false));
                return;
            }

            // A lost ack that read back as sent is only logged, then falls through to the normal
            // read-back check below.
            Utils.logAppendTwo(new StringBuilder("page 0x").append(Integer.toHexString(this.pageId & 255)).append(" @").append(this.block.index).append(": write ack lost ("), this.ackError[0], ") but it read back as sent", "PAGEIO");
        }

        // A missing or short read-back can't be compared; the record carries the error text when
        // there is one.
        if(readBack == null || readBack.length < this.block.payload.length) {
            ReadCallback3 target = this.callback;
            RecordFactory factory = this.records;
            int count = this.blocks.size();
            Context ctx = this.context;
            String message = null;
            if(error != null) {
                message = TuneUtil.formatText(ctx, 1558, new Object[]{prefix, error});
            } else {
                message = TuneUtil.formatText(ctx, 1557, new Object[]{prefix});
            }

            target.onResult(factory.createRecord(count, message, false));
        } else {
            byte[] data;
            // Longer read-backs are cut to payload length, so every stored read-back matches its
            // payload's size.
            if(readBack.length != this.block.payload.length) {
                data = Arrays.copyOf(readBack, this.block.payload.length);
            } else {
                data = readBack;
            }

            ((ArrayList) this.records.items).add(data);
            // A full-length mismatch is reported with the last argument true, and the chain stops.
            if(!Arrays.equals(data, this.block.payload)) {
                Utils.logAppendIntText(new StringBuilder("page 0x").append(Integer.toHexString(this.pageId & 255)).append(" @").append(this.block.index).append(" read back different ("), this.block.payload.length, " bytes)", "PAGEIO");
                this.callback.onResult(this.records.createRecord(this.blocks.size(), TuneUtil.formatText(this.context, 1559, new Object[]{prefix}), true));
            } else {
                RecordFactory factory = this.records;
                // Only an exact match counts as verified and starts the next block's write.
                ++factory.count;
                MemoryBlockReader.writeBlocks(this.context, this.ecuConfig, this.tuneMode, this.writeFlags, this.pageId, this.blocks, this.blockIndex + 1, this.records, this.exportResult, this.callback);
            }
        }

    }

    @Override
    public final void onError(String error) {
        // Errors carry no data, so verify sees a null read-back and reports a short read.
        this.verify(error, (byte[])null);
    }

    @Override
    public final void onData(byte[] response) {
        // A response carries no error text; verify compares it with the payload.
        this.verify(null, response);
    }
}
