package unnamed;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public final class a8 {
    public static final Logger f = Logger.getLogger(yw.class.getName());
    public final Executor b;
    public final oh c;
    public final d6 a;
    public final dr d;
    public final dr e;

    /**
     * Only stores the five arguments unchanged. Nothing is started here.
     */
    public a8(
            Executor executor,
            oh dataStore,
            d6 workScheduler,
            dr primaryTask,
            dr secondaryTask) {
        this.b = executor;
        this.c = dataStore;
        this.a = workScheduler;
        this.d = primaryTask;
        this.e = secondaryTask;
    }
}
