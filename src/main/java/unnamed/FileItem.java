package unnamed;

import android.net.Uri;

import java.io.File;

/**
 * A setup file found by FileScanner: a plain file, a document uri, or an entry inside a zip
 * (entryName). type is 1, 2 or other, as FileScanner.addEntry sorts them; location is the folder
 * or source it was found in.
 */
public final class FileItem {
    public File file;
    public Uri uri;
    public String entryName;
    public int type;
    public String displayName;
    public long lastModified;
    public String location;
    public String group;       // the zip a zip entry came from

    /** The name to show: the display name, else the entry or file name. */
    public final String displayName() {
        if (this.displayName != null && !this.displayName.isEmpty()) {
            return this.displayName;
        }
        if (this.entryName != null) {
            return this.entryName;
        }
        return this.file != null ? this.file.getName() : "";
    }
}
