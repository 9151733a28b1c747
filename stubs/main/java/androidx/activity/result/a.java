/*
 * Stand-in for AndroidX's activity result registry (the AndroidX library is not on Maven
 * Central), under the name the app's code uses: it records the keys of launched requests.
 */
package androidx.activity.result;

import java.util.ArrayList;

public abstract class a {
    public final ArrayList e = new ArrayList();
}
