package unnamed;

import java.util.Comparator;

/** Comparator whose kind selects the element type and order; kind 4 orders start records. */
public final class SwitchComparator implements Comparator {
    public final int kind;

    public SwitchComparator(int kind) {
        this.kind = kind;
    }

    /** Kind 4: RunRecords by start time, oldest first, so the newest starts come last. */
    @Override
    public int compare(Object o1, Object o2) {
        RunRecord a = (RunRecord) o1;
        RunRecord b = (RunRecord) o2;
        return Long.compare(a.epoch, b.epoch);
    }
}
