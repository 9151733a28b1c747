/*
 * Holds display text, a timestamp, ordered extras and the backing file or JSON for one log entry.
 */
package unnamed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONObject;

// One log file entry.
public final class LogEntry3 {
    public String title = "", subtitle = "", detail = "", note = "";
    public long timestamp;                   // 0 = unknown
    public final LinkedHashMap extras = new LinkedHashMap(); // key -> value pairs
    public File file;
    public JSONObject json;

    /**
     * Formats as day and short month name in the numbering locale; a timestamp of zero or less
     * gives "?".
     */
    public String formatDate() {
        return timestamp > 0
            ? new SimpleDateFormat("d MMM", LocaleManager.numberingLocale()).format(new Date(timestamp)) : "?";
    }
}
