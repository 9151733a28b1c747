package unnamed;

import android.net.Uri;

import java.io.File;

/**
 * One datalog found by LogFile.listLogs: a plain file, or a MediaStore / granted-folder document
 * reached through its uri. location is the folder label shown with it.
 */
public final class LogEntry {
    public final String name;
    public final long size;
    public final long modified;
    public final String location;
    public final Uri uri;
    public final File file;

    public LogEntry(String name, long size, long modified, String location, Uri uri, File file) {
        this.name = name;
        this.size = size;
        this.modified = modified;
        this.location = location;
        this.uri = uri;
        this.file = file;
    }
}
