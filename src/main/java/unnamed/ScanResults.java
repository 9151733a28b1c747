package unnamed;

import java.util.ArrayList;

/** What a FileScanner pass found, sorted by FileItem type, and whether it stopped early. */
public final class ScanResults {
    public final ArrayList typeOneItems = new ArrayList();
    public final ArrayList typeTwoItems = new ArrayList();
    public final ArrayList otherItems = new ArrayList();
    public boolean truncated;
    /** No folder may be searched: none was picked and there is no all-files access. */
    public boolean noPermission;
    /** Storage can't be read until the storage permission is given. */
    public boolean limited;
    /** The picked folder that was searched, as the user knows it; null for the shared storage. */
    public String folder;
    /** How many candidate files were looked at. */
    public int matchCount;
}
