/*
 * Handles a choice from the log viewer's panel menu and does nothing until a log store is loaded.
 * Indices below pinnedCount edit that panel's choices. The moveUpId and moveDownId entries build a
 * new list of panel name sets through FileScanHelper and hand both the old and new lists to
 * restorePanels. The exportId entry saves name groups built for pinnedCount panels.
 */
package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.LogViewerActivity;

import java.util.ArrayList;

public final class LogViewerClickListener2 implements DialogInterface.OnClickListener {
    public final LogViewerActivity activity;
    public final int pinnedCount;
    public final int moveUpId;
    public final int moveDownId;
    public final int exportId;

    public LogViewerClickListener2(LogViewerActivity activity, int pinnedCount, int moveUpId, int moveDownId, int exportId) {
        this.activity = activity;
        this.pinnedCount = pinnedCount;
        this.moveUpId = moveUpId;
        this.moveDownId = moveDownId;
        this.exportId = exportId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LogViewerActivity viewer = activity;
        LogFile store = viewer.logStore;
        if (store == null) {
            return;
        }
        // Items before pinnedCount stand for panels, so which is passed directly as the panel
        // index.
        if (which < pinnedCount) {
            viewer.editPanelChoices(which);
            return;
        }
        if (which == moveUpId) {
            ArrayList current = viewer.panelSelections;
            ArrayList names = store.getSeriesNames();
            LogViewerActivity.restorePanels(viewer, current, FileScanHelper.chooseNameSets(current, new IndexedKeyCollection(names, store)));
            return;
        }
        if (which == moveDownId) {
            ArrayList current = viewer.panelSelections;
            ArrayList names = store.getSeriesNames();
            IndexedKeyCollection key = new IndexedKeyCollection(names, store);
            int panelCount = current.size();
            ArrayList reduced;
            // With one panel or none there is nothing to drop, so the current sets are copied
            // unchanged.
            if (panelCount <= 1) {
                reduced = FileScanHelper.copyListOfLists(current);
            } else {
                ArrayList extraSet = FileScanHelper.buildNameGroups(panelCount, key);
                // If the current layout equals the generated grouping for this panel count, the
                // groups are regenerated for one fewer panel; otherwise only the last panel is
                // removed. Example: three generated panels become two regenerated ones, while
                // three edited panels simply lose the third.
                if (FileScanHelper.sameNameSets(extraSet, current)) {
                    reduced = FileScanHelper.buildNameGroups(panelCount - 1, key);
                } else {
                    reduced = FileScanHelper.copyListOfLists(current);
                    reduced.remove(panelCount - 1);
                }
            }
            LogViewerActivity.restorePanels(viewer, current, reduced);
            return;
        }
        if (which == exportId) {
            ArrayList names = store.getSeriesNames();
            viewer.savePanels(FileScanHelper.buildNameGroups(pinnedCount, new IndexedKeyCollection(names, store)), null, false);
        }
    }
}
