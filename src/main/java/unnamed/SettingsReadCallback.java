package unnamed;

import cc.mibevo.dashforge.SettingsViewerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One page's read for the settings viewer's open group. The bytes of the page's merged range are
 * placed at their offsets in a page image, so fields are read at their own byte offsets; then the
 * next page is read. A failed read leaves the page out, and its rows show as unread.
 */
public final class SettingsReadCallback implements BytesConsumer {
    public final SettingsViewerActivity activity;
    public final int pageId;
    /** Start and end offset of the range read. */
    public final int[] range;
    public final HashMap<Integer, byte[]> targetRaw;
    public final ArrayList<Integer> ids;
    public final int index;
    public final LinkedHashMap<Integer, int[]> ranges;
    public final int generation;
    public final PostAction onDone;

    public SettingsReadCallback(SettingsViewerActivity activity, int pageId, int[] range, HashMap<Integer, byte[]> targetRaw,
                                ArrayList<Integer> ids, int index, LinkedHashMap<Integer, int[]> ranges, int generation, PostAction onDone) {
        this.activity = activity;
        this.pageId = pageId;
        this.range = range;
        this.targetRaw = targetRaw;
        this.ids = ids;
        this.index = index;
        this.ranges = ranges;
        this.generation = generation;
        this.onDone = onDone;
    }

    @Override
    public void consume(byte[] bytes) {
        if (bytes != null) {
            byte[] image = new byte[range[0] + bytes.length];
            System.arraycopy(bytes, 0, image, range[0], bytes.length);
            targetRaw.put(pageId, image);
        }
        // A newer group stops the chain there.
        activity.processGroupItems(ids, index + 1, ranges, targetRaw, generation, onDone);
    }
}
