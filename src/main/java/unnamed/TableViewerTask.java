/*
 * Defers one call into TableViewerActivity so it can be posted as a Runnable. The constructor used
 * picks the call. The first constructor (mode 0) passes the rule and the three fields to showTable
 * in order. The second (mode 1) calls fetchTableData with the first field and a CallbackHub of
 * kind 14 that wraps this task.
 */
package unnamed;

import cc.mibevo.dashforge.TableViewerActivity;

/** Deferred call into TableViewerActivity; {@code mode} selects which one. */
public final class TableViewerTask implements Runnable {
    public final int mode;
    public final TableViewerActivity activity;
    public final LinkedRule dataSource;
    public final PacketField firstCallback;
    public final PacketField secondCallback;
    public final PacketField thirdCallback;

    public TableViewerTask(TableViewerActivity activity, LinkedRule dataSource, PacketField firstCallback, PacketField secondCallback, PacketField thirdCallback) {
        this.mode = 0;
        this.activity = activity;
        this.dataSource = dataSource;
        this.firstCallback = firstCallback;
        this.secondCallback = secondCallback;
        this.thirdCallback = thirdCallback;
    }

    /**
     * Takes the same types as the first constructor, with dataSource and firstCallback swapped in
     * the signature. That argument order alone selects mode 1.
     */
    public TableViewerTask(TableViewerActivity activity, PacketField firstCallback, LinkedRule dataSource, PacketField secondCallback, PacketField thirdCallback) {
        this.mode = 1;
        this.activity = activity;
        this.firstCallback = firstCallback;
        this.dataSource = dataSource;
        this.secondCallback = secondCallback;
        this.thirdCallback = thirdCallback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> {
                this.activity.showTable(this.dataSource,
                                        this.firstCallback,
                                        this.secondCallback,
                                        this.thirdCallback);
            }
            default -> {
                // Only firstCallback goes to fetchTableData directly. The hub receives this task,
                // whose public fields hold the rest.
                CallbackHub c = new CallbackHub(14, this);
                this.activity.fetchTableData(this.firstCallback,
                                             c);
            }
        }
    }
}
