/*
 * Stand-in for the Play Billing library's client, under the name the minified library gives it
 * (the library is not on Maven Central). Play's billing service is never there: a connection
 * attempt ends with BILLING_UNAVAILABLE, no asynchronous call runs, nothing is acknowledged and no
 * in-app message shows. Nothing is ever bought through it, so the app stays unpaid. Each
 * connection attempt's result is logged as a billing event through the app's BillingEventLogger,
 * which stores it for the event transport's upload.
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
    /** The license tester's billing override service, which is never bound here. */
    public RemoteService overrideService;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The connection state listener given to e(). */
    public BillingListener pendingListener;
    /** The connection state: 0 disconnected, the only state it reaches here. */
    public int state;
    /** Holds the purchases listener given to the builder. */
    public final Listeners listeners = new Listeners();

    /** The holder of the purchases listener. */
    public static final class Listeners {
        public Object listener;
    }

    /** Logs each connection attempt's result as a billing event. */
    public final BillingEventLogger eventLogger;

    k2(Context context, Object purchasesListener) {
        this.context = context;
        listeners.listener = purchasesListener;
        eventLogger = new BillingEventLogger(context, (DeviceInfo) DeviceInfo.newBuilder().build());
    }

    public void setState(int state) {
        this.state = state;
    }

    /** Whether the client is ready to use; it never is. */
    public boolean I() {
        return false;
    }

    /** Starts connecting: the listener hears, on the main thread, that billing is unavailable. */
    public void e(final BillingListener listener) {
        pendingListener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ApiResponse result = k();
                eventLogger.logResult(result, 0);
                listener.onBillingSetupFinished(result);
            }
        });
    }

    /** Product details query; refused, as no service is connected. */
    public void c(Object params, Object callback) {
        throw new IllegalStateException("Play billing is not connected");
    }

    /** Runs a product details query on the service: none is bound, so no product comes back. */
    public static void runProductQuery(k2 client, ProductBundle params, MultiCallback callback) {
        callback.dispatch(BillingResults.disconnected, new CallbackHub(3, ImmutableList.EMPTY_LIST));
    }

    /** Runs an acknowledgement on the service: none is bound, so nothing is acknowledged. */
    public static void runAcknowledge(k2 client, a params, CallbackHub callback) {
        callback.enqueue(BillingResults.disconnected);
    }

    /** Acknowledges a purchase; refused, as no service is connected. */
    public void a(Object params, Object callback) {
        throw new IllegalStateException("Play billing is not connected");
    }

    /** Starts Play's purchase flow; none starts, as no service is connected. */
    public ApiResponse l(android.app.Activity activity, BillingRequest params) {
        return k();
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
    public void recordResult(int call, ApiResponse result, UpdateStatus reason) {
    }
}
