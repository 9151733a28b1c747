/*
 * Holds a settings write until run and compares the RamHold discard counter with the value
 * captured when the edit was queued. If the counter has moved while a group is open, the group is
 * read again and nothing is written now. The reread uses a BackgroundTask4 that gets the page and
 * a TaskRunner2 wrapping this edit.
 */
package unnamed;

import cc.mibevo.dashforge.SettingsViewerActivity;

/** Writes a settings value; when another page's changes were discarded in the meantime,
 *  the open group is read again first. */
public final class DeferredSettingsEdit implements Runnable
{
    public final SettingsViewerActivity activity;
    public final int expectedSeq;
    public final PacketField layout;
    public final int index;
    public final byte[] data;
    public final String key;
    public final String label;

    public DeferredSettingsEdit(SettingsViewerActivity activity, int expectedSeq, PacketField layout, int index, byte[] data, String key, String label)
    {
        this.activity = activity;
        this.expectedSeq = expectedSeq;
        this.layout = layout;
        this.index = index;
        this.data = data;
        this.key = key;
        this.label = label;
    }

    @Override
    public final void run()
    {
        int latest;
        // Read under RamHold.lock, like the rest of RamHold's state.
        synchronized (RamHold.lock) { latest = RamHold.discardCount; }
        if (latest != expectedSeq)
        {
            EntryGroup group = activity.currentGroup;
            // With no open group, the write goes ahead even though the counter moved.
            if (group != null)
            {
                final int page = layout.unusedInt;
                TaskRunner2 rest = new TaskRunner2(9, DeferredSettingsEdit.this);
                Utils.logAppendTwo(new StringBuilder("another page's changes were discarded: reading '"), group.name,
                    "' again before the edit", "SETVIEW");
                activity.showGroupValues(group, activity.collectRanges(group),
                    new BackgroundTask4(activity, page, rest, 7));
                return;
            }
        }
        SettingsViewerActivity.writeValue(activity, layout, index, data,
            key, label);
    }

}
