package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Binds to a remote service on demand and runs the calls that need it on one thread per service
 * name. Calls made while the service connects wait in pendingCalls; the binding is dropped once
 * no caller waits for an answer.
 */
public final class RemoteServiceClient {
    public static final HashMap<String, Handler> handlers = new HashMap<>();

    public final Context context;
    public final AcknowledgeParams logger;
    public final String serviceName;
    public final Intent intent;
    public final Object lock = new Object();
    public final Set<TaskCompleter> listeners = new HashSet<>();
    public final WeakReference listenerRef = new WeakReference(null);
    public final ArrayList<SafeTask> pendingTasks = new ArrayList<>();
    public final ArrayList<Runnable> pendingCalls = new ArrayList<>();
    public final IBinder.DeathRecipient deathRecipient = new BinderDeathHandler(this);
    public AppUpdateService service;
    public AppUpdateServiceConnection connection;
    public boolean connecting;

    public RemoteServiceClient(Context context, AcknowledgeParams logger, String serviceName, Intent intent) {
        this.context = context;
        this.logger = logger;
        this.serviceName = serviceName;
        this.intent = intent;
    }

    public Handler handler() {
        synchronized (handlers) {
            Handler handler = handlers.get(serviceName);
            if (handler == null) {
                HandlerThread thread = new HandlerThread(serviceName, 10);
                thread.start();
                handler = new Handler(thread.getLooper());
                handlers.put(serviceName, handler);
            }
            return handler;
        }
    }

    /** Runs the call on the service, binding first when needed; listener waits for its answer. */
    public void bindAndRun(SafeTask call, TaskCompleter listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
        pendingTasks.add(call);
        if (service != null) {
            call.run();
            return;
        }
        pendingCalls.add(call);
        if (connecting) {
            return;
        }
        logger.log("Initiate binding to the service.");
        connection = new AppUpdateServiceConnection(this);
        connecting = true;
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            logger.info("Failed to bind to the service.");
            connecting = false;
            for (Runnable pending : pendingCalls) {
                SafeTask task = (SafeTask) pending;
                if (task.completion != null) {
                    task.completion.setException(new RemoteException(serviceName + " : Failed to bind to the service."));
                }
            }
            pendingCalls.clear();
        }
    }

    /** Forgets the service after it died or disconnected; the next call binds again. */
    public void resetConnection() {
        service = null;
        connecting = false;
    }

    /** The listener has its answer; without further listeners the binding is dropped. */
    public void release(TaskCompleter listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
        handler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!listeners.isEmpty() || service == null) {
                        return;
                    }
                }
                logger.log("Unbind from service.");
                service.asBinder().unlinkToDeath(deathRecipient, 0);
                context.unbindService(connection);
                pendingTasks.clear();
                connection = null;
                resetConnection();
            }
        });
    }
}
