package unnamed;

/** Callback receiving an androidx.activity.a together with its LifecycleEvent. */
public interface ResultCallback6 {
    void onStateChanged(androidx.activity.a source, LifecycleEvent event);
}
