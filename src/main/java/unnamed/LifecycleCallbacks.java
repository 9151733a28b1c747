/*
 * Turns six of the framework's pre and post activity callbacks, one each, into a LifecycleEvent
 * that is passed with the activity to FileUtil2.dispatchLifecycleEvent, and leaves the plain
 * callbacks empty.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Reports an activity's lifecycle events to its lifecycle registry, from the framework's
 * activity callbacks (API 29 and later): ups after the activity's own step, downs before it.
 */
public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public static final Object Companion = new Object();

    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        FileUtil2.dispatchLifecycleEvent(activity, LifecycleEvent.ON_CREATE);
    }

    @Override
    public void onActivityPostStarted(Activity activity) {
        FileUtil2.dispatchLifecycleEvent(activity, LifecycleEvent.ON_START);
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        FileUtil2.dispatchLifecycleEvent(activity, LifecycleEvent.ON_RESUME);
    }

    @Override
    public void onActivityPrePaused(Activity activity) {
        FileUtil2.dispatchLifecycleEvent(activity, LifecycleEvent.ON_PAUSE);
    }

    @Override
    public void onActivityPreStopped(Activity activity) {
        FileUtil2.dispatchLifecycleEvent(activity, LifecycleEvent.ON_STOP);
    }

    @Override
    public void onActivityPreDestroyed(Activity activity) {
        FileUtil2.dispatchLifecycleEvent(activity, LifecycleEvent.ON_DESTROY);
    }

    /**
     * This stays empty because the pre and post callbacks already report each event, and sending
     * it here as well would dispatch it twice.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * Saving instance state maps to no LifecycleEvent, so nothing is dispatched.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
