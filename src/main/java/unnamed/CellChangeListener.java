/*
 * Forwards progress reports to a SetupRun, changing its status text only while SetupRun.isCurrent
 * accepts this listener's index.
 */
package unnamed;

public final class CellChangeListener implements ProgressListener {
    public final SetupRun host;
    public final int index;

    public CellChangeListener(SetupRun session, int id) {
        this.host = session;
        this.index = id;
    }

    @Override
    public final void report(int i, int total, int warnings) {
        int index = this.index;
        SetupRun host = this.host;

        if (SetupRun.isCurrent(host, index)) {
            // The step i is zero-based and shown one-based: i = 0 of total 5 formats text 3797
            // with 1 and 5.
            host.setStatus(host.resolveText(3797, i + 1, total));
        }
    }
}
