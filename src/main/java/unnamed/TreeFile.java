package unnamed;

import android.net.Uri;

/**
 * One child of a folder the user granted through the storage access framework: a file or a
 * folder, with the tree it was listed from.
 */
public final class TreeFile {
    public final String name;
    public final boolean isFolder;
    public final long size;
    public final long modified;     // milliseconds, like File.lastModified
    public final Uri documentUri;   // the document itself
    public final Uri treeUri;       // the granted tree it lies in

    public TreeFile(String name, boolean isFolder, long size, long modified, Uri documentUri, Uri treeUri) {
        this.name = name;
        this.isFolder = isFolder;
        this.size = size;
        this.modified = modified;
        this.documentUri = documentUri;
        this.treeUri = treeUri;
    }
}
