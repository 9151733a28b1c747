package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * A kept verification record of one ECU signature, as VerifyRecords.parseRecord reads it: the raw
 * signature, the firmware info, the MSQ settings in their saved order, the pcVariables, the unit
 * conversion codes by field name, and the names of the constants that were placed.
 */
public final class ParsedRecord {
    public String signatureRaw = "";
    public String firmwareInfo = "";
    public String label = "";
    public String settingsEcuVersion = "";
    public final LinkedHashMap settings = new LinkedHashMap();
    public final LinkedHashMap pcVars = new LinkedHashMap();
    public final HashMap conversions = new HashMap();
    public final HashSet placed = new HashSet();

    // The same maps under the names that the MSQ writers and the tune import use.
    public final LinkedHashMap options = pcVars;
    public final LinkedHashMap headerValue = pcVars;
    public final LinkedHashMap headerExtra = settings;
    public final HashMap extraSettings = conversions;
    public final HashSet hidden = placed;
}
