package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.concurrent.ExecutorService;

/**
 * Helper for binding a service with its callbacks delivered on an executor.
 */
public abstract class ServiceBindHelper {

    /**
     * Context.bindService wrapper using {@link Context#BIND_AUTO_CREATE} and the
     * given executor; returns whether binding was initiated.
     */
    public static boolean bindWithExecutor(Context ctx, Intent intent, ExecutorService executor, ServiceConnection conn) {
        // This executor overload needs API 29 or later. Connection callbacks run on the executor,
        // not the main thread.
        return ctx.bindService(intent, Context.BIND_AUTO_CREATE, executor, conn);
    }
}
