/*
 * Maps INITIALIZED, CREATED and STARTED to the event that raises each by one step; every other
 * state yields null, which callers must handle.
 */
package unnamed;

public final class LifecycleEventMapper {

    public static LifecycleEvent mapState(LifecycleState state) {
        switch (state) {
            case INITIALIZED:
                return LifecycleEvent.ON_CREATE;
            case CREATED:
                return LifecycleEvent.ON_START;
            case STARTED:
                return LifecycleEvent.ON_RESUME;
            default:
                // No corresponding event.
                return null;
        }
    }
}
