package unnamed;

/** An observer of an activity's lifecycle events, as FileScanHelper.notifyListeners hands them on. */
public interface ListenerType {
}
