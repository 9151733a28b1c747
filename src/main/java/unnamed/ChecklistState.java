package unnamed;

import java.util.LinkedHashMap;

/**
 * Runtime state of the self-test probes, one EventRecord per probe kind.
 */
public final class ChecklistState {
    /** Per-probe record, keyed by probe kind. */
    public final LinkedHashMap<String, EventRecord> itemStates = new LinkedHashMap<>();
    public boolean acknowledged;
    public String title;
    public String summary;
    public String primaryLabel;
    public String secondaryLabel;
    public boolean hasPrimary;
    public boolean hasSecondary;

    public ChecklistState() {
        // title and summary start empty, not null. The labels start null.
        this.title = "";
        this.summary = "";
    }

    /** Number of the first three probes whose record type is 1. */
    public int countSatisfied() {
        // Only the first three probe kinds are checked. A missing record counts as not satisfied.
        final String[] kinds = VerifyRecords.probeKinds;
        int n = 0;
        for (int i = 0; i < 3; i++) {
            final EventRecord r = itemStates.get(kinds[i]);
            if (r != null && r.type == 1) n++;
        }
        return n;
    }

    /** Number of probes whose record has not been run yet (type 0). */
    public int openCount() {
        int n = 0;
        for (EventRecord r : itemStates.values()) if (r.type == 0) n++;
        return n;
    }

    /** True when each of the first three probes has a record of type 1. */
    public boolean allSatisfied() {
        final String[] kinds = VerifyRecords.probeKinds;
        for (int i = 0; i < 3; i++) {
            final EventRecord r = itemStates.get(kinds[i]);
            if (r == null || r.type != 1) return false;
        }
        return true;
    }
}
