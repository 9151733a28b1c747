/*
 * Wraps either a stored log entry (kind 0) or a plain file (kind 1) as an export target. For an
 * entry, the label is a digest of its log stream and prepareFile gzips that stream into the given
 * file; for a file, the label is a digest of its contents and the file is returned unchanged.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/** Export source backed by a log entry or by a file; the file form carries the file's size and
 * modified time. */
public final class FileLogSource extends ExportTarget {
    public final int kind;
    public final Object source;

    public FileLogSource(String tail, LogEntry e) {
        super("log", tail);
        this.kind = 0;
        this.source = e;
    }
    public FileLogSource(File f, String folderName, String tail) {
        super(folderName, tail);
        this.kind = 1;
        this.source = f;
        // The inherited startTime and endTime fields here hold the file's size in bytes and its
        // modified time.
        startTime = f.length();
        endTime = f.lastModified();
    }

    @Override
    public String getLabel(Context ctx) {
        switch (kind) {
            case 0: {
                LogEntry logEntry = (LogEntry) source;
                // IOException is rethrown unchecked, since getLabel declares no checked
                // exceptions.
                try { return SyncUtil.sha256Stream(FileImporter.openLogStream(ctx, logEntry)); } catch (IOException e) { throw DatabaseMapper.<RuntimeException>sneakyThrow(e); }
            }
            default: {
                File key = (File) source;
                // A path that is missing or is a directory yields a null label.
                return key.isFile() ? SyncUtil.sha256File(key) : null;
            }
        }
    }

    @Override
    public File prepareFile(Context ctx, File csvFile) throws IOException {
        switch (kind) {
            case 0: {
                LogEntry entry = (LogEntry) source;
                InputStream in = FileImporter.openLogStream(ctx, entry);
                OutputStream gos;
                try {
                    gos = new GZIPOutputStream(new FileOutputStream(csvFile));
                } catch (IOException e) {
                    // If the output cannot be opened, the already opened input is closed before
                    // the exception is rethrown.
                    in.close();
                    throw e;
                }
                try {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) gos.write(buf, 0, n);
                } finally {
                    in.close();
                    gos.close();
                }
                return csvFile;
            }
            default: {
                // csvFile is not written for this kind; a source that is not a regular file
                // returns null.
                return ((File) source).isFile() ? (File) source : null;
            }
        }
    }
}
