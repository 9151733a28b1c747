/*
 * Gathers counts and lists of issues found while analyzing one source file and turns them into a
 * one-line summary. isClean decides which of two shapes describeIssues builds: a short totals line
 * when no issue is recorded, otherwise a breakdown of each issue count.
 */
package unnamed;

import java.util.ArrayList;

public final class AnalysisReport {
    // Source identity of the analyzed file.
    public String sourceName;
    public String sourcePath;

    public int tableCount;
    public int incompleteTables;
    public int unreadSettings;      // settings left unread
    public int settingCount;
    public int lineCount;
    public int tempCount;
    public int versionNumber;
    public String label = "";
    /**
     * Untyped lists; only their sizes and emptiness are read here.
     */
    public final ArrayList undecodableSettings = new ArrayList();
    public final ArrayList tempFlags = new ArrayList();

    public final ArrayList missingPages = new ArrayList();
    public final ArrayList warnings = new ArrayList();
    public final ArrayList notes = new ArrayList();
    // Pages found blank.
    public final ArrayList blankPages = new ArrayList();
    public final ArrayList notInUse = new ArrayList();

    public final String describeIssues() {
        // A clean report shows only the table and setting totals, not a zero for each issue kind.
        if (isClean())
            return Utils.appendIntAndTextTo(new StringBuilder().append(tableCount).append(" tables, "), settingCount, " settings, temps sane");
        // Blank pages and unread settings are added only when nonzero, so a report with just 2
        // incomplete tables reads "2 incomplete table(s), 0 undecodable setting(s), 0 temp
        // flag(s), 0 page(s) missing".
        return incompleteTables + " incomplete table(s), " + undecodableSettings.size() + " undecodable setting(s), " + tempFlags.size() + " temp flag(s), " + missingPages.size() + " page(s) missing" + (blankPages.isEmpty() ? "" : ", " + blankPages.size() + " blank") + ((unreadSettings != 0) ? Utils.appendIntAndTextTo(new StringBuilder(", "), unreadSettings, " setting(s) unread") : "");
    }

    /**
     * warnings, notes and notInUse do not affect whether the report counts as clean.
     */
    public final boolean isClean() {
        // A nonzero unreadSettings alone makes the report unclean, even with every list empty.
        return incompleteTables == 0 && undecodableSettings.isEmpty() && tempFlags.isEmpty()
                && missingPages.isEmpty() && blankPages.isEmpty() && unreadSettings == 0;
    }
}
