package unnamed;

import java.io.File;

/**
 * One saved tune backup (TuneUtils.listBackups): its file, when it was taken, its sequence number
 * from the "_s" part of the name, and whether it is the folder's base backup, which is kept first.
 */
public final class LogEntry4 {
    public final File file;
    public final long timestamp;
    public final long sequence;
    public final boolean isBase;

    public LogEntry4(File file, long timestamp, long sequence, boolean isBase) {
        this.file = file;
        this.timestamp = timestamp;
        this.sequence = sequence;
        this.isBase = isBase;
    }
}
