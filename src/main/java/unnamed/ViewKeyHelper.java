package unnamed;

/** The view tag key under which TuneUtil.handleUnhandledKeyEvent keeps a view's KeyEventTracker. */
public final class ViewKeyHelper {
    public static final int token = 2131099698;
}
