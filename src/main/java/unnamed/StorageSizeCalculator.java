package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Computes the size of files, recursing into directories.
 */
public final class StorageSizeCalculator {

    public final Context context;

    public StorageSizeCalculator(Context context) {
        this.context = context;
    }

    public static long computeSize(File file) {
        if (file.isDirectory()) {
            long size = 0;
            File[] children = file.listFiles();
            // listFiles returns null when a directory cannot be read, and that directory then
            // counts as 0 bytes.
            if (children != null) {
                for (File child : children) {
                    size += computeSize(child);
                }
            }
            return size;
        } else {
            // File.length gives 0 for a missing file, so a path that vanishes during the walk adds
            // nothing.
            return file.length();
        }
    }
}
