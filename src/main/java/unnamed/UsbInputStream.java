/*
 * Exposes a UsbSerialConnection's receive buffer as an InputStream. The unread bytes are buffer
 * from readPos up to bufferEnd. Every access here to readPos, bufferEnd and closed happens while
 * holding the connection's bufferLock, so reads through this stream see a consistent window.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class UsbInputStream extends InputStream {
    /**
     * Reused buffer for the single-byte read, so it allocates nothing per call.
     */
    public final byte[] singleByte = new byte[1];
    public final UsbSerialConnection usb;

    public UsbInputStream(final UsbSerialConnection usb) {
        this.usb = usb;
    }

    /**
     * When the window is empty, a closed connection throws; otherwise one fill with argument 20
     * runs before answering, so the result can still be 0 if nothing arrived.
     */
    @Override
    public int available() throws IOException {
        synchronized (this.usb.bufferLock) {
            if (this.usb.bufferEnd - this.usb.readPos == 0) {
                if (this.usb.closed) {
                    throw new IOException("usb closed");
                }
                this.usb.fillReadBuffer(20);
            }
            return this.usb.bufferEnd - this.usb.readPos;
        }
    }

    /**
     * Loops on fillReadBuffer(200) until at least one byte is unread, throwing once the connection
     * is closed and empty, then copies up to len bytes. When a copy drains the window both indices
     * reset to 0, so the next fill starts at the buffer's start.
     */
    @Override
    public int read(byte[] dest, int off, int len) throws IOException {
        synchronized (this.usb.bufferLock) {
            int n;
            while (true) {
                n = this.usb.bufferEnd - this.usb.readPos;
                if (n != 0) {
                    break;
                }
                if (this.usb.closed) {
                    throw new IOException("usb closed");
                }
                this.usb.fillReadBuffer(200);
            }
            final int min = Math.min(len, n);
            System.arraycopy(this.usb.buffer, this.usb.readPos, dest, off, min);
            if ((this.usb.readPos += min) == this.usb.bufferEnd) {
                this.usb.readPos = 0;
                this.usb.bufferEnd = 0;
            }
            return min;
        }
    }

    @Override
    public int read() throws IOException {
        final byte[] singleByte = this.singleByte;
        // Masking maps the signed byte to 0..255, so byte -1 returns 255 and -1 stays free to mean
        // end of stream.
        if (read(singleByte, 0, 1) <= 0) {
            return -1;
        }
        return singleByte[0] & 0xff;
    }
}
