/*
 * Collects counts, entries, notes and include names for one settings definition and renders the
 * counts as a single line.
 */
package unnamed;

import java.util.ArrayList;

public final class SettingsSummary {
    public CrankingSettingsHolder config;
    public String name;
    public final ArrayList entries = new ArrayList();
    public String summaryText = "";
    public int tableCount;
    public int liveChannelCount;
    public int settingCount;
    public int noteCount;
    public boolean autoSave;
    public final ArrayList notes = new ArrayList();
    /** The names the definition includes; usesIncludes when it names any. */
    public final ArrayList includes = new ArrayList();
    public boolean usesIncludes;

    /**
     * E.g. 12 settings, 3 tables and 4 live channels give "12 settings, 3 tables, 4 live
     * channels"; a notes part follows only when noteCount is above 0.
     */
    public final String summarize() {
        return new StringBuilder().append(settingCount).append(" settings, ").append(tableCount).append(" tables, ").append(liveChannelCount).append(" live channels").append(noteCount > 0 ? Utils.appendIntAndTextTo(new StringBuilder(" \u00b7 "), noteCount, " note(s)") : "").toString();
    }
}
