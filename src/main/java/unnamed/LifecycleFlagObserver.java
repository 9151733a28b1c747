package unnamed;

/** Sets the owner's flag while the observed source is started. */
public final class LifecycleFlagObserver implements ResultCallback6 {

    public final ViewState2 owner;

    public LifecycleFlagObserver(ViewState2 owner) { this.owner = owner; }

    @Override
    public final void onStateChanged(androidx.activity.a source, LifecycleEvent event) {
        // Only START and STOP change the flag. Every other event leaves it as it is.
        if (event == LifecycleEvent.ON_START) owner.enabled = true;
        else if (event == LifecycleEvent.ON_STOP) owner.enabled = false;
    }
}
