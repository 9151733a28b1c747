/*
 * Stand-in for AndroidX's activity result registry (the AndroidX library is not on Maven
 * Central), under the name the app's code uses: it records the keys of launched requests and the
 * results delivered for them.
 */
package androidx.activity.result;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class a {
    public final ArrayList e = new ArrayList();
    /** Results delivered for a request code, {resultCode, data}, kept until the launcher takes them. */
    public final HashMap<Integer, Object[]> results = new HashMap<>();

    /** Delivers a result for a request code: it is kept for the launcher of that request. */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        this.results.put(requestCode, new Object[]{resultCode, data});
        return true;
    }
}
