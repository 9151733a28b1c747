/*
 * Drives an MS1 ECU over a byte stream pair: handleCommand decodes one job, selects the needed
 * page and then reads, writes, burns, checksums or polls realtime data. Each link tracks the
 * selected page, the page holding written but unburned changes, and a page whose next write or
 * burn must be refused once. Static fields, guarded by the class lock, carry an unburned page from
 * one link to the next, so a new link learns that an earlier one left changes that may have been
 * lost. Page selection must precede any page read, write or burn.
 */
package unnamed;

import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Ms1Link {
    public final OutputStream out;
    public final DataInputStream input;
    /**
     * Unique per link, taken from linkCount under the class lock; pendingOwner compares against
     * it.
     */
    public final int linkId;
    /**
     * -1 means no page is known to be selected, so the next selectPage sends the select bytes
     * again.
     */
    public int currentPage;
    /**
     * Set by every page select; restarts and timeouts with no dirty page clear it, which makes the
     * next select send a second page first.
     */
    public boolean burnPending;
    /**
     * Page with written but unburned changes, or -1; while set, selectPage refuses any other page.
     */
    public int dirtyPage;
    public String queryString;
    /**
     * Expected length of a realtime reply, 39 unless changed from outside.
     */
    public int replyLength;
    public boolean restarted;
    /**
     * A write or burn aimed at this page fails once and resets it to -1.
     */
    public int unburnedPage;
    /**
     * First byte of the last realtime reply, or -1 before any reply; used to spot a counter going
     * back.
     */
    public int lastCounter;
    public static int linkCount;
    /**
     * ID of the link that last wrote a page, so only that link clears pendingPage.
     */
    public static int pendingOwner;
    // Page left with unburned changes by an earlier link, or -1.
    public static int pendingPage;

    static {
        Ms1Link.pendingPage = -1;
    }

    public Ms1Link(OutputStream out, DataInputStream input) {
        this.currentPage = -1;
        this.dirtyPage = -1;
        this.queryString = "";
        this.replyLength = 39;
        this.unburnedPage = -1;
        this.lastCounter = -1;
        this.out = out;
        this.input = input;
        // The ID and the pending page are taken together under the lock, so two links opened at
        // once cannot both inherit the same pending page.
        synchronized (Ms1Link.class) {
            this.linkId = ++linkCount;
            int page = Ms1Link.pendingPage;
            if (page >= 0) {
                this.unburnedPage = page;
                Ms1Link.pendingPage = -1;
                DiagnosticLog.log("", "page " + this.unburnedPage + " had unburned changes on the last link — its next write / burn is refused once");
            }
        }
    }

    public final void drainInput() throws IOException, InterruptedException {
        // Discards input for at most 60 ms, reading up to 256 bytes per pass, and returns early
        // once the stream stays empty across a 10 ms pause or reaches its end.
        long deadline = SystemClock.elapsedRealtime() + 60;
        byte[] buffer = new byte[256];
        while (SystemClock.elapsedRealtime() < deadline) {
            InputStream inputStream = this.input;
            int available = inputStream.available();
            if (available <= 0) {
                Thread.sleep(10L);
                if (inputStream.available() <= 0) {
                    return;
                }
            } else if (inputStream.read(buffer, 0, Math.min(available, 256)) < 0) {
                return;
            }
        }
    }

    public final void selectPage(int page) throws IOException, InterruptedException {
        // Re-selecting the current page is skipped, which is why callers reset currentPage to -1
        // to force a real select.
        if (page == this.currentPage) {
            return;
        }
        int dirty = this.dirtyPage;
        if (dirty >= 0 && dirty != page) {
            DatabaseMapper.throwIOException(Utils.appendIntAndTextTo(new StringBuilder("page "), this.dirtyPage, " has changes that aren't burned yet, and an MS1 keeps one page in RAM — burn them (or turn the key off to drop them) before opening another page"));
            return;
        }
        // With no burn pending and no dirty page, a select for a different page is sent first;
        // example: page 0 sends {80,1} then {80,0}, page 3 sends {80,0} then {80,3}, each followed
        // by a 50 ms pause.
        if (!this.burnPending && dirty < 0) {
            writeBytes(new byte[]{80, (byte) (page == 0 ? 1 : 0)});
            Thread.sleep(50L);
        }
        writeBytes(new byte[]{80, (byte) page});
        Thread.sleep(50L);
        this.currentPage = page;
        this.burnPending = true;
    }

    /**
     * Returns exactly count bytes, or null on timeout; the deadline covers the whole read rather
     * than each chunk, and it is checked only while no bytes are waiting.
     */
    public final byte[] readBytes(int count, long timeoutMillis) throws IOException, InterruptedException {
        byte[] buffer = new byte[count];
        long deadline = SystemClock.elapsedRealtime() + timeoutMillis;
        int received = 0;
        while (received < count) {
            InputStream inputStream = this.input;
            int available = inputStream.available();
            if (available <= 0) {
                if (SystemClock.elapsedRealtime() > deadline) {
                    return null;
                }
                Thread.sleep(5L);
            } else {
                // Never asks for more than is missing, so a burst of extra input stays in the
                // stream for the next read or drain.
                int read = inputStream.read(buffer, received, Math.min(available, count - received));
                if (read < 0) {
                    DatabaseMapper.throwIOException("link closed");
                    return null;
                }
                received += read;
            }
        }
        return buffer;
    }

    public final void writeBytes(byte[] bytes) throws IOException {
        OutputStream outputStream = this.out;
        outputStream.write(bytes);
        outputStream.flush();
    }

    /**
     * Sizes outside 1 to 256 come back as 0, which every caller treats as an unknown page.
     */
    public static int pageSize(int page) {
        int size = TuneUtil.getSizeForId(page);
        if (size > 0 && size <= 256) {
            return size;
        }
        return 0;
    }

    public final void clearPending() {
        this.dirtyPage = -1;
        synchronized (Ms1Link.class) {
            // A later link may have written since, in which case the static pending page belongs
            // to it and is kept.
            if (Ms1Link.pendingOwner == this.linkId) {
                Ms1Link.pendingPage = -1;
            }
        }
    }

    /**
     * The page is selected, stale input drained, byte 86 sent, and exactly pageSize bytes awaited
     * for up to 2 s.
     */
    public final byte[] readPage(int page) throws IOException, InterruptedException {
        int size = pageSize(page);
        if (size > 0) {
            selectPage(page);
            drainInput();
            writeBytes(new byte[]{86});
            byte[] data = readBytes(size, 2000L);
            if (data == null) {
                // After a timeout the selection is forgotten unless this page holds unburned
                // changes, whose selection must survive.
                if (this.dirtyPage != page) {
                    this.currentPage = -1;
                }
                drainInput();
                DatabaseMapper.throwIOException(Utils.concatIntStrStr(page, "page ", " read timed out"));
                return null;
            }
            return data;
        }
        DatabaseMapper.throwIOException(Utils.concatIntAndString(page, "unknown page "));
        return null;
    }

    public final byte[] readRealtime() throws IOException, InterruptedException {
        // ISO-8859-1 turns each char of the query into one byte.
        writeBytes(this.queryString.getBytes("ISO-8859-1"));
        byte[] reply = readBytes(this.replyLength, 1000L);
        if (reply == null) {
            drainInput();
            this.restarted = true;
            // A missing reply marks a possible restart; with no dirty page the page state is reset
            // at once, otherwise the next reply's counter decides.
            if (this.dirtyPage < 0) {
                this.currentPage = -1;
                this.burnPending = false;
            }
            return null;
        }
        int counter = reply[0] & 255;
        // The counter test runs only after a missed reply. Example: last 120 and now 3 counts as a
        // restart; last 253 and now 2 counts as wrap-around; last 253 and now 40 counts as a
        // restart.
        if (this.restarted) {
            int last = this.lastCounter;
            // A counter that went back without wrapping around means the ECU restarted.
            if (last >= 0 && counter < last && (last < 250 || counter >= 10)) {
                DiagnosticLog.log("", "the ECU restarted".concat(this.dirtyPage >= 0
                        ? Utils.appendIntAndTextTo(new StringBuilder(" — page "), this.dirtyPage, "'s unburned changes are gone") : ""));
                int dirty = this.dirtyPage;
                if (dirty >= 0) {
                    this.unburnedPage = dirty;
                    clearPending();
                }
                this.currentPage = -1;
                this.burnPending = false;
            }
        }
        this.restarted = false;
        this.lastCounter = counter;
        return reply;
    }

    // Job codes: -15 read, -14 write, -13 burn, -12 page checksum, -11 realtime data; otherwise a raw one-byte command.
    public final byte[] handleCommand(byte[] command) throws IOException, InterruptedException {
        if (command != null && command.length != 0) {
            byte code = command[0];
            switch (code) {
                case -15: {
                    // Bytes 1 to 5 hold page, a big-endian offset and a big-endian count; example
                    // {-15, 2, 0, 16, 0, 8} returns bytes 16 to 23 of page 2, cut from a full page
                    // read.
                    int page = command[1] & 255;
                    int offset = (((command[2] & 255) << 8) | (command[3] & 255));
                    int count = (((command[4] & 255) << 8) | (command[5] & 255));
                    int size = pageSize(page);
                    if (offset + count <= size) {
                        byte[] data = readPage(page);
                        byte[] part = new byte[count];
                        System.arraycopy(data, offset, part, 0, count);
                        return part;
                    } else {
                        throw new IOException("read past page " + page + " (" + size + " bytes)");
                    }
                }
                case -14: {
                    int page = command[1] & 255;
                    int offset = (((command[2] & 255) << 8) | (command[3] & 255));
                    // Data starts at byte 4, so the count is whatever follows the header.
                    int count = command.length - 4;
                    int size = pageSize(page);
                    // Offset and count must each fit in one byte of the write frame, and the range
                    // must lie inside the page.
                    if (count > 0 && offset + count <= size && offset <= 255 && count <= 255) {
                        if (page != this.unburnedPage) {
                            selectPage(page);
                            // Example: {-14, 1, 0, 10, a, b, c} selects page 1 and sends {88, 10,
                            // 3, a, b, c}, one byte shorter than the job.
                            byte[] frame = new byte[command.length - 1];
                            frame[0] = 88;
                            frame[1] = (byte) offset;
                            frame[2] = (byte) count;
                            System.arraycopy(command, 4, frame, 3, count);
                            writeBytes(frame);
                            // The page is recorded as dirty both here and in the static pending
                            // fields, so a later link inherits it if this one ends before a burn.
                            this.dirtyPage = page;
                            synchronized (Ms1Link.class) {
                                Ms1Link.pendingPage = page;
                                Ms1Link.pendingOwner = this.linkId;
                            }
                            // Waits at least 5 ms, or one ms per ten bytes written; 100 bytes
                            // waits 10 ms.
                            Thread.sleep(Math.max(5, count / 10));
                            return new byte[0];
                        }
                        this.unburnedPage = -1;
                        DatabaseMapper.throwIOException("the connection to the ECU dropped (or the ECU restarted) after changes to this page were written but not burned, so the ECU may no longer hold them. Nothing was written or burned — reopen the table or setting to see what the ECU has now, and make the change again");
                        return null;
                    } else {
                        DatabaseMapper.throwIOException(Utils.concatIntAndString(page, "write outside page "));
                        return null;
                    }
                }
                case -13: {
                    int page = command[1] & 255;
                    if (pageSize(page) > 0) {
                        // The burn sends byte 66, waits 300 ms, then polls with byte 81 up to
                        // three times, allowing 1.5 s each for a one-byte answer, so it takes
                        // about 4.8 s at worst before failing.
                        if (page != this.unburnedPage) {
                            selectPage(page);
                            drainInput();
                            writeBytes(new byte[]{66});
                            Thread.sleep(300L);
                            for (int attempt = 0; attempt < 3; attempt++) {
                                writeBytes(new byte[]{81});
                                if (readBytes(1, 1500L) != null) {
                                    drainInput();
                                    // Pending state is cleared only when the burned page is the
                                    // dirty one.
                                    if (this.dirtyPage == this.currentPage) {
                                        clearPending();
                                    }
                                    // Forgetting the selection makes the next access select the
                                    // page again.
                                    this.currentPage = -1;
                                    return new byte[0];
                                }
                            }
                            DatabaseMapper.throwIOException("the ECU didn't answer after the burn — check the tune before driving");
                            return null;
                        }
                        this.unburnedPage = -1;
                        DatabaseMapper.throwIOException("the connection to the ECU dropped (or the ECU restarted) after changes to this page were written but not burned, so the ECU may no longer hold them. Nothing was written or burned — reopen the table or setting to see what the ECU has now, and make the change again");
                        return null;
                    } else {
                        DatabaseMapper.throwIOException(Utils.concatIntAndString(page, "unknown page "));
                        return null;
                    }
                }
                case -12: {
                    int page = command[1] & 255;
                    // A clean page is re-entered through another page, because selectPage skips a
                    // page that is already current; a dirty page keeps its selection, since
                    // switching away would be refused.
                    if (this.dirtyPage != page) {
                        selectPage(page == 0 ? 1 : 0);
                        selectPage(page);
                    }
                    // The checksum of the full page read is returned as four bytes through
                    // TuneUtils.writeBigEndianUInt32.
                    return TuneUtils.writeBigEndianUInt32(OfflineResult.checksum(readPage(page)));
                }
                case -11: {
                    byte[] realtime = readRealtime();
                    if (realtime != null) {
                        return realtime;
                    }
                    DatabaseMapper.throwIOException("no realtime reply");
                    return null;
                }
                default:
                    // Only single-byte commands pass: 67 and 81 expect one reply byte, 83 and 84
                    // expect 32, and anything else throws before any byte is sent.
                    if (command.length == 1) {
                        int expected;
                        switch (command[0]) {
                            case 67:
                            case 81:
                                expected = 1;
                                break;
                            case 83:
                            case 84:
                                expected = 32;
                                break;
                            default:
                                expected = -1;
                                break;
                        }
                        if (expected < 0) {
                            throw new IOException("unsupported MS1 command '" + (char) command[0] + "'");
                        }
                        drainInput();
                        writeBytes(command);
                        byte[] reply = readBytes(expected, 1500L);
                        if (reply == null) {
                            throw new IOException("no reply to '" + (char) command[0] + "'");
                        }
                        return reply;
                    }
                    DatabaseMapper.throwIOException("not an MS1 command");
                    return null;
            }
        } else {
            DatabaseMapper.throwIOException("empty job");
            return null;
        }
    }
}
