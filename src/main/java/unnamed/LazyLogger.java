/*
 * Creates the java.util.logging Logger for a class name on first use, with double-checked locking.
 * The volatile field lets later calls return it without taking the lock.
 */
package unnamed;

import java.util.logging.Logger;

public final class LazyLogger {
    public final SerializableMarker lock;
    public volatile Logger logger;
    public final String name;

    public LazyLogger(Class cls) {
        this.lock = new SerializableMarker();
        this.name = cls.getName();
    }

    public final Logger getLogger() {
        Logger logger = this.logger;
        if (logger != null) {
            return logger;
        }
        SerializableMarker serializableMarker = this.lock;
        synchronized (serializableMarker) {
            // The field is read again under the lock because another thread may have set it in the
            // meantime.
            Logger logger2 = this.logger;
            if (logger2 != null) {
                return logger2;
            }
            Logger logger3 = Logger.getLogger(this.name);
            this.logger = logger3;
            return logger3;
        }
    }
}
