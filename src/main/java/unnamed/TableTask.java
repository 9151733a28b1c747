package unnamed;

import cc.mibevo.dashforge.TableViewerActivity;

/**
 * Deferred table action: shows a table definition, or loads data for the table
 * that is still selected.
 */
public final class TableTask implements Runnable {

    public final int kind; // 0 = table definition, otherwise data
    public final TableViewerActivity activity;
    public final Profile profile;
    public final PacketField first;
    public final PacketField second;

    /**
     * The selected table is captured here, so run() can later check whether it is still the one
     * selected.
     */
    public TableTask(TableViewerActivity viewer, Profile selectedTableInfo, PacketField selectedTableDef, PacketField header, int kind) {
        this.kind = kind;
        this.activity = viewer;
        this.profile = selectedTableInfo;
        this.first = selectedTableDef;
        this.second = header;
    }

    @Override
    public final void run() {
        int selected = kind; // 0 = table definition, otherwise data
        PacketField row = first;
        TableViewerActivity viewer = activity;
        Profile reported = profile;
        switch (selected) {
            case 0: {
                // Unlike the data branch, this one shows the definition even if another table has
                // been selected in the meantime.
                viewer.showTableDef(reported, row, second);
                return;
            }
            default:
                // only load data for the table that is still selected
                if (reported == viewer.selectedTableInfo) {
                    viewer.fetchTableData(row, new CallbackHub(13, this));
                }
                return;
        }
    }
}
