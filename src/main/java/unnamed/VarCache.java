package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cached lookups of the ECU variables the user picked (DashPrefs.setEcuVar). Changing a variable
 * moves both generation counters on and drops the snapshot, so lookups made before the change are
 * not reused (ClickActionListener).
 */
public final class VarCache {
    public static final AtomicInteger globalGeneration = new AtomicInteger();
    public final AtomicInteger generation = new AtomicInteger();
    public volatile Object snapshot;
}
