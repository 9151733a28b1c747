package unnamed;

import cc.mibevo.dashforge.TableViewerActivity;

/**
 * Deferred table action: shows a table definition, or loads data for the table
 * that is still selected.
 */
public final class TableTask implements Runnable {

    public final int kind; // 0 = table definition, otherwise data
    public final TableViewerActivity activity;
    public final TableCell profile;
    public final SettingField first;
    public final SettingField second;

    /**
     * The selected table is captured here, so run() can later check whether it is still the one
     * selected.
     */
    public TableTask(TableViewerActivity viewer, TableCell selectedTableInfo, SettingField selectedTableDef, SettingField header, int kind) {
        this.kind = kind;
        this.activity = viewer;
        this.profile = selectedTableInfo;
        this.first = selectedTableDef;
        this.second = header;
    }

    @Override
    public final void run() {
        int selected = kind; // 0 = table definition, otherwise data
        SettingField row = first;
        TableViewerActivity viewer = activity;
        TableCell reported = profile;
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
