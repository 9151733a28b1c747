package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;

// Plain holder for a step's outcome.
public final class StageResult {
    public String title;
    public String summary;
    public boolean passed;
    public String hint;
    public String tip;
    public boolean linked;
    public Object extraI;
    public Object extraJ;
    public Object extraK;
    public Object extraL;
    public Object extraM;
    public Object value;
    public ArrayList steps;
    public Object extras;
    // A file load's outcome: the ini compiled and its definition, the msq and its check, and an
    // inc that matched none of the names the settings use.
    public byte[] iniBytes;
    public SettingsSummary definition;
    public byte[] msqBytes;
    public CrankingSettingsHolder msqCheck;
    public String unmatchedInc;
    public byte[] unmatchedIncBytes;

    /**
     * steps starts empty and extras keeps insertion order. The int constructor leaves both null.
     */
    public StageResult() {
        steps = new ArrayList();
        extras = new LinkedHashMap();
    }

    // Leaves every field unset.
    public StageResult(int ignored) {}
}
