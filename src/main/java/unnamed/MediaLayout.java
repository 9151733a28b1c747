/*
 * Holds one media layout: its display settings as strings, its groups of track elements, its
 * source, and any warnings. Helpers parse a "W:H" aspect ratio and list the tracks across every
 * group, either deduplicated by id or in full.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class MediaLayout {
    public String name;
    public String label;
    public boolean enabled;
    public String path;
    public String aspectRatio = "";
    public String orientation = "system";
    public String backgroundMode = "background";
    public String fitMode = "cover";
    public String letterboxMode = "letterbox";

    public final ArrayList<AspectConfig> groups = new ArrayList<>();
    public MediaSource source;

    public final ArrayList<AlertMessage> warnings = new ArrayList<>();
    public AspectConfig selected;

    /**
     * Accepts digits with optional decimals on each side of a colon, with spaces allowed around
     * it, and returns W/H. For example, "16:9" gives about 1.778. It returns -1 for null, a bad
     * format, a zero side, or a ratio outside 1/6 to 6.
     */
    public static float parseAspectRatio(String ratio) {
        float none = -1f;
        if (ratio == null) return none;
        String trimmed = ratio.trim();
        if (!trimmed.matches("\\d+(\\.\\d+)?\\s*:\\s*\\d+(\\.\\d+)?")) return none;

        int colon = trimmed.indexOf(':');
        try {
            float w = Float.parseFloat(trimmed.substring(0, colon).trim());
            float h = Float.parseFloat(trimmed.substring(colon + 1).trim());
            if (w <= 0f || h <= 0f) return none;
            float value = w / h;
            if (value < 1f / 6f || value > 6f) return none;
            return value;
        } catch (NumberFormatException e) {
            return none;
        }
    }

    /**
     * Keeps the first element seen for each id in group order and drops later ones with the same
     * id.
     */
    public final ArrayList<TplElement> distinctTracks() {
        ArrayList<TplElement> out = new ArrayList<>();
        HashSet<String> seenIds = new HashSet<>();
        for (AspectConfig g : groups) {
            for (TplElement t : (List<TplElement>) g.items) {
                if (seenIds.add(t.id)) out.add(t);
            }
        }
        return out;
    }

    /**
     * Concatenates the items of every group in order, keeping duplicates.
     */
    public final ArrayList<TplElement> allTracks() {
        ArrayList<TplElement> out = new ArrayList<>();
        for (AspectConfig g : groups) out.addAll(g.items);
        return out;
    }
}
