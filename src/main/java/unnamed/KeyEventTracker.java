package unnamed;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Per-view state for dispatching unhandled key events before API 28, kept in the view's tag: the
 * views below it with unhandled-key listeners, the view that captured each key code on key-down,
 * and the last event seen, so the same event is not handled twice. trackedViews holds the views
 * that registered a listener.
 */
public final class KeyEventTracker {
    public static final ArrayList trackedViews = new ArrayList();

    public WeakHashMap viewsWithListeners;
    public SparseArray capturedKeys;
    public WeakReference lastEvent;
}
