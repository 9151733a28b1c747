/*
 * Writes a message into the status line of the TableViewerActivity held by holder.target. Mode 0
 * uses one colour and any other mode uses another. It changes views, so it must run on the main
 * thread, for example by being posted there.
 */
package unnamed;

import cc.mibevo.dashforge.TableViewerActivity;

public final class TableStatusUpdate implements Runnable {
    public final int mode;
    public final ResultHandler holder;
    public final String message;

    public TableStatusUpdate(ResultHandler holder, String message, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.message = message;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String message = this.message;
        ResultHandler holder = this.holder;
        switch (mode) {
            case 0: {
                // holder.target must be a TableViewerActivity, or the cast throws
                // ClassCastException.
                TableViewerActivity activity = (TableViewerActivity) holder.target;
                activity.statusText.setTextColor(-11218815);
                activity.statusText.setText(message);
                return;
            }
            default: {
                TableViewerActivity activity = (TableViewerActivity) holder.target;
                activity.statusText.setTextColor(-34190);
                activity.statusText.setText(message);
                return;
            }
        }
    }
}
