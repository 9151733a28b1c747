/*
 * Listener for the reply to a chunk check. When the reply is a four-byte echo of the chunk's
 * offset and the connection has not changed, it stamps the chunk with the current time and passes
 * the requested slice of the cached bytes to the consumer. Any other reply, and any error, removes
 * the chunk from MemoryBlockReader's cache and asks MemoryBlockReader.readCached for the same
 * range again, with the same consumer.
 */
package unnamed;

import android.os.SystemClock;

import java.util.Arrays;

//
//    TimestampedDataListener. Final. Checks a 4-byte echo against the chunk offset and hands
//    the requested range to the consumer, or drops the cached chunk and reads it again.
//
//
public final class TimestampedDataListener implements BaseListener2
{
    public final DataChunk                message;
    public final EcuConnection                source;
    public final BytesConsumer consumer;
    /**
     * Start and byte count of the slice within message.data that the consumer receives.
     */
    public final int                                offset;
    public final int                                length;
    public final int                                messageId;

    public TimestampedDataListener(
            final DataChunk inMessage,
            final EcuConnection     inSource,
            final BytesConsumer       inConsumer,
            final int                                  inOffset,
            final int                                  inLength,
            final int                  inMessageId)
    {
        this.message   = inMessage;
        this.source    = inSource;
        this.consumer  = inConsumer;
        this.offset    = inOffset;
        this.length    = inLength;
        this.messageId = inMessageId;
    }

    @Override
    public final void onError(final String message)
    {
        // Drop the cached chunk and read the range again.
        MemoryBlockReader.removeCacheEntry(this.messageId, this.message);
        MemoryBlockReader.readCached(this.messageId, this.offset, this.length, this.consumer);
    }

    @Override
    public final void onData(final byte[] data)
    {
        if ((data != null)
                && (data.length == 4)
                && (TuneUtils.readBigEndianUInt32(data) == this.message.offset)
                && (EcuConnection.current == this.source))
        {
            // elapsedRealtime keeps counting through deep sleep and is not affected by wall-clock
            // changes.
            this.message.position = SystemClock.elapsedRealtime();
            this.consumer.consume(
                    Arrays.copyOfRange(
                            this.message.data,
                            this.offset,
                            this.offset + this.length));
        }
        else
        {
            // Same recovery as onError, so a mismatched echo, a wrong length or a null reply all
            // trigger a fresh read.
            MemoryBlockReader.removeCacheEntry(this.messageId, this.message);
            MemoryBlockReader.readCached(
                    this.messageId, this.offset, this.length, this.consumer);
        }
    }
}
