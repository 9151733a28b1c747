/*
 * Stand-in for AndroidX's component activity (the AndroidX library is not on Maven Central),
 * under the name the app's code uses: an activity that keeps a lifecycle registry and can run
 * the framework's own back handling.
 */
package androidx.activity;

import android.app.Activity;

import unnamed.LifecycleRegistry;

public class a extends Activity {
    public LifecycleRegistry lifecycleRegistry = new LifecycleRegistry();

    /** Runs the framework's back handling for the activity. */
    public static void a(a activity) {
        activity.frameworkBack();
    }

    public void frameworkBack() {
        super.onBackPressed();
    }
}
