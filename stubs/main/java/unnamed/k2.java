/*
 * Stand-in for the Play Billing library's client, under the name the minified library gives it
 * (the library is not on Maven Central). Play's billing service is never there: a connection
 * attempt ends with BILLING_UNAVAILABLE, no asynchronous call runs, nothing is acknowledged and no
 * in-app message shows. Nothing is ever bought through it, so the app stays unpaid.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class k2 {
    /** Set once connected to Play's billing service; never here. */
    public boolean A;
    public final Context context;
    /** Guards the bound service, which is never bound here. */
    public final Object lock = new Object();
    public SessionProxy service;
    private final Handler handler = new Handler(Looper.getMainLooper());

    k2(Context context) {
        this.context = context;
    }

    /** Whether the client is ready to use; it never is. */
    public boolean I() {
        return false;
    }

    /** Starts connecting: the listener hears, on the main thread, that billing is unavailable. */
    public void e(final BillingListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(k());
            }
        });
    }

    /** Product details query; refused, as no service is connected. */
    public void c(Object params, Object callback) {
        throw new IllegalStateException("Play billing is not connected");
    }

    /** Acknowledges a purchase; refused, as no service is connected. */
    public void a(Object params, Object callback) {
        throw new IllegalStateException("Play billing is not connected");
    }

    /** Shows Play's in-app messages; refused, as no service is connected. */
    public void d(Object activity, Object params, Object listener) {
        throw new IllegalStateException("Play billing is not connected");
    }

    /** Runs a call on the billing executor; nothing runs here, so the caller answers with k(). */
    public static Object g(Object call, long timeoutMs, Object onTimeout, Handler handler, Object executor) {
        return null;
    }

    public Handler h() {
        return handler;
    }

    public Object f() {
        return null;
    }

    /** The result that every call gets: BILLING_UNAVAILABLE (3). */
    public ApiResponse k() {
        ApiResponse r = new ApiResponse();
        r.responseCode = 3;
        r.debugMessage = "Billing service unavailable on device.";
        return r;
    }

    /** Records a call's outcome for the library's own logging; there is none here. */
    public void u(int call, ApiResponse result, Object reason) {
    }
}
