/*
 * Reads a 7z archive header out of a byte array between position and limit, advancing position as
 * bytes are consumed. readByte does the bounds check for single bytes, readNumber builds 7z
 * variable-length integers from it, and readCount narrows those to a bounded count. The same class
 * also serves as a DataUpdateListener. In that role buffer holds a VerificationCheck, and position
 * and limit are cell counts logged after a burn.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class SevenZipHeaderReader implements DataUpdateListener {
	
    /**
     * Index of the next byte to read; readByte and readBytes never move it past limit.
     */
    public int position;
    
    public final Object buffer;
    public final int limit;

    public SevenZipHeaderReader(Object source, int start, int end) {
        this.buffer = source;
        this.position = start;
        this.limit = end;
    }

    public byte[] readBytes(int len) {
        // A negative length or a read past limit reports the header ending early and leaves
        // position as it was.
        if(len >= 0 && this.position + len <= this.limit) {
            byte[] bytes = Arrays.copyOfRange((byte[])this.buffer, this.position, this.position + len);
            this.position += len;
            return bytes;
        } else {
        	DatabaseMapper.throwIOException("7z: header ends early");
            return null;
        }
    }

    public int readCount() throws IOException {
        long count = this.readNumber();
        // Counts are limited to 0..65536 inclusive; anything else, including a negative value from
        // a full eight-byte number, raises an IOException.
        if(count >= 0L && count <= 65536L) {
            return (int)count;
        } else {
            throw new IOException(new StringBuilder("7z: count ").append(count).toString());
        }
    }

    @Override
    public void onDataUpdated(ArrayList burned, ArrayList notBurned, String reason, boolean finished) {
        CallbackHub hub = (CallbackHub)((VerificationCheck)this.buffer).payload;
        TuneController controller = (TuneController)((VerificationCheck)this.buffer).source;
        // Here position is the VE 1 changed-cell count and limit the idle VE count, added to the
        // message only when positive.
        Utils.logAppend(new StringBuilder("burn on ").append(controller.tuneName).append(": VE 1 ").append(this.position).append(" cells changed").append(this.limit > 0?Utils.concatIntAndString(this.limit, ", idle VE "):"").append("; pages burned ").append(burned).append(notBurned.isEmpty()?"":", not " + notBurned), !finished?" \u2014 session kept open":"", "AUTOTUNE");
        // An unfinished burn keeps the session open and passes the reason on; a finished one
        // closes the session first and passes null.
        if(!finished) {
            hub.onResult(reason);
        } else {
            TuneController.closeSession(controller);
            hub.onResult((String)null);
        }

    }

    // 7z variable-length number: each leading 1 bit of the first byte adds one more byte.
    public long readNumber() {
        // E.g. first byte 0x85 then 0x34: bit 7 is set, so 0x34 becomes the low byte; bit 6 is
        // clear, so the first byte's remaining bits 0x05 become the next byte up, giving 0x534.
        int first = this.readByte();
        int mask = 128;

        long value = 0L;
        for(int i = 0; i < 8; ++i) {
            if((first & mask) == 0) {
                int high = first & mask - 1;
                return (long)high << 8 * i | value;
            }

            long next = (long)this.readByte();
            value |= next << 8 * i;
            mask >>= 1;
        }

        // Reached only when all eight high bits are set; the value is then the next eight bytes,
        // little-endian, with nothing taken from the first byte.
        return value;
    }
    
    public int readByte() {
        if(this.position >= this.limit) {
        	DatabaseMapper.throwIOException("7z: header ends early");
            return 0;
        } else {
            byte[] bytes = (byte[])this.buffer;
            int index = this.position;
            this.position = index + 1;
            // Masked to 0..255 so bytes above 0x7F don't come out negative.
            return bytes[index] & 255;
        }
    }
}
