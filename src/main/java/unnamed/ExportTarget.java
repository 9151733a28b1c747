/*
 * Abstract description of one item to export, located by folder and file name. Subclasses supply a
 * display label and the file to write.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public abstract class ExportTarget {
    public final String folder;
    public final String fileName;
    /**
     * Start and end times stay at -1 until set.
     */
    public long startTime = -1;
    public long endTime = -1;
    // Size and modification time of the source, when the listing knows them.
    public long size;
    public long lastModified;

    public ExportTarget(String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
    }

    /**
     * Joins the parts with a single slash, so a folder that already ends in "/" gives a double
     * slash.
     */
    public final String getPath() {
        return folder + "/" + fileName;
    }

    public abstract String getLabel(Context c);
    public abstract File prepareFile(Context c, File dir) throws IOException;
}
