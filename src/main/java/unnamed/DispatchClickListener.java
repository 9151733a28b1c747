/*
 * Dialog click handler that sends a button press to one of two activities, chosen by its kind
 * field. Kinds 0 and 1 update LogViewerActivity panel selections from the clicked index and store
 * them through savePanels. Any other kind passes a TableSetting, the index and a string to
 * TpsCalActivity.applyValue. The constructor used decides which types the shared fields hold, so
 * onClick casts them back according to kind.
 */
package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.LogViewerActivity;
import cc.mibevo.dashforge.TpsCalActivity;

import java.io.Serializable;
import java.util.ArrayList;

public final class DispatchClickListener implements DialogInterface.OnClickListener {
    public final ForgeBaseActivity target;
    public final Object data;
    /**
     * Typed Serializable because it holds either a boolean[] selection array or a String, and both
     * implement it.
     */
    public final Serializable extra;
    public final int index;
    public final int kind;

    /**
     * Takes kind from the caller, but onClick handles only 0 and 1 as LogViewerActivity cases, so
     * any other value reaches the TpsCalActivity cast.
     */
    public DispatchClickListener(LogViewerActivity target, int index, ArrayList data, boolean[] extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.data = data;
        this.extra = extra;
    }

    public DispatchClickListener(TpsCalActivity target, TableSetting data, int index, String extra) {
        this.kind = 2;
        this.target = target;
        this.data = data;
        this.index = index;
        this.extra = extra;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        int i = this.kind;
        Serializable serializable = this.extra;
        int n = this.index;
        Object data2 = this.data;
        ForgeBaseActivity forgeBaseActivity = this.target;
        switch (i) {
            case 0:
                LogViewerActivity logViewerActivity = (LogViewerActivity) forgeBaseActivity;
                ArrayList nameSets = LogViewerActivity.updatePanelSelection(logViewerActivity, n, (ArrayList) data2, (boolean[]) serializable);
                logViewerActivity.savePanels(nameSets, LogViewerActivity.createSelectionMask(logViewerActivity.panelSelections.size(), n), true);
                return;
            case 1:
                LogViewerActivity logViewerActivity2 = (LogViewerActivity) forgeBaseActivity;
                // With no log store there is no panel state to compare against, so the click does
                // nothing.
                if (logViewerActivity2.logStore != null) {
                    ArrayList nameSets2 = LogViewerActivity.updatePanelSelection(logViewerActivity2, n, (ArrayList) data2, (boolean[]) serializable);
                    ArrayList nameSets3 = FileScanHelper.chooseNameSets(nameSets2, LogViewerActivity.createPanelState(logViewerActivity2.logStore));
                    IndexedKeyCollection panelState = LogViewerActivity.createPanelState(logViewerActivity2.logStore);
                    // If the name groups rebuilt from the store's panel state equal the updated
                    // selection, panels are saved with a null mask and false. Otherwise they are
                    // saved with true and a range mask built from the chosen set count with
                    // arguments 0 and 1.
                    if (FileScanHelper.sameNameSets(FileScanHelper.buildNameGroups(nameSets2.size(), panelState), nameSets2)) {
                        logViewerActivity2.savePanels(nameSets3, null, false);
                        return;
                    } else {
                        logViewerActivity2.savePanels(nameSets3, LogViewerActivity.createRangeMask(nameSets3.size(), 0, 1), true);
                        return;
                    }
                } else {
                    return;
                }
            default:
                ((TpsCalActivity) forgeBaseActivity).applyValue((TableSetting) data2, n, (String) serializable);
                return;
        }
    }
}
