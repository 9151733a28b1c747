package unnamed;

import java.util.ArrayList;

/**
 * Posted on the link's handler by the VE results dialog (DialogButtonListener's write case, kind
 * 11): writes the picked cells ({rpm index, load index, value} each) through the auto-tune session;
 * the callback gets null, or the error.
 */
public final class WriteTask implements Runnable {
    public final TuneController session;
    public final CallbackHub callback;
    public final EcuConnection connection;
    public final ArrayList cells;
    public final int kind;

    public WriteTask(TuneController session, CallbackHub callback, EcuConnection connection, ArrayList cells, int kind) {
        this.session = session;
        this.callback = callback;
        this.connection = connection;
        this.cells = cells;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.session.applyCells(this.cells, null, this.callback);
    }
}
