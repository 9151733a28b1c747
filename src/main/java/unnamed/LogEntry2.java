package unnamed;

/** One line queued for the diagnostic log's writer thread, with the tag it was logged under. */
public final class LogEntry2 {
    public final String tag;
    public final String msg;

    public LogEntry2(String tag, String msg) {
        this.tag = tag;
        this.msg = msg;
    }
}
