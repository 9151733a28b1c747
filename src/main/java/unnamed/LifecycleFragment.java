/*
 * Framework Fragment that turns its own lifecycle callbacks into LifecycleEvent values and passes
 * each one, with the host activity, to FileUtil2.dispatchLifecycleEvent. Each override calls super
 * first and then dispatches. onActivityCreated reports ON_CREATE.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;

public class LifecycleFragment extends Fragment {
    public static final int FLAGS = 0;

    public LifecycleFragment() {
    }

    public LifecycleFragment(int ignored) {
    }

    public final void dispatchLifecycle(LifecycleEvent event) {
        // Dispatch happens only below API level 29; on newer versions these callbacks forward
        // nothing.
        if (Build.VERSION.SDK_INT < 29) {
            Activity activity = getActivity();
            // Throws NullPointerException when the fragment has no activity, before anything is
            // dispatched.
            activity.getClass();
            FileUtil2.dispatchLifecycleEvent(activity, event);
        }
    }

    @Override // android.app.Fragment
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dispatchLifecycle(LifecycleEvent.ON_CREATE);
    }

    @Override // android.app.Fragment
    public final void onDestroy() {
        super.onDestroy();
        dispatchLifecycle(LifecycleEvent.ON_DESTROY);
    }

    @Override // android.app.Fragment
    public final void onPause() {
        super.onPause();
        dispatchLifecycle(LifecycleEvent.ON_PAUSE);
    }

    @Override // android.app.Fragment
    public final void onResume() {
        super.onResume();
        dispatchLifecycle(LifecycleEvent.ON_RESUME);
    }

    @Override // android.app.Fragment
    public final void onStart() {
        super.onStart();
        dispatchLifecycle(LifecycleEvent.ON_START);
    }

    @Override // android.app.Fragment
    public final void onStop() {
        super.onStop();
        dispatchLifecycle(LifecycleEvent.ON_STOP);
    }
}
