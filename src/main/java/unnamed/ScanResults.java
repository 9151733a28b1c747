package unnamed;

import java.util.ArrayList;

/** What a FileScanner pass found, sorted by FileItem type, and whether it stopped early. */
public final class ScanResults {
    public final ArrayList typeOneItems = new ArrayList();
    public final ArrayList typeTwoItems = new ArrayList();
    public final ArrayList otherItems = new ArrayList();
    public boolean truncated;
}
