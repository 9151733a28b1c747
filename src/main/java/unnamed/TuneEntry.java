package unnamed;

import android.net.Uri;

import java.io.File;

/**
 * One saved tune as TuneStore lists it: its name without the extension, when it was last changed,
 * its size in bytes and the place it was found in. A tune in a plain folder has its file; one
 * found through MediaStore or a granted folder has its uri instead.
 */
public final class TuneEntry {
    public final String name;
    public final long modified;
    public final long size;
    public final String origin;
    public final Uri uri;
    public final File file;

    public TuneEntry(String name, long modified, long size, String origin, Uri uri, File file) {
        this.name = name;
        this.modified = modified;
        this.size = size;
        this.origin = origin;
        this.uri = uri;
        this.file = file;
    }
}
