package unnamed;

/**
 * Merges the unknown fields of one message into another: the target keeps its own, followed by
 * the source's, in a set of its own.
 */
public final class FieldMerger {
    private FieldMerger() {
    }

    public static void merge(Object message, Object other) {
        UnknownFieldSetLite from = ((k70) other).zzc;
        if (from.count == 0) {
            return;
        }
        k70 target = (k70) message;
        UnknownFieldSetLite to = target.zzc;
        UnknownFieldSetLite joined = UnknownFieldSetLite.newInstance();
        for (int i = 0; i < to.count; i++) {
            joined.c(to.tags[i], to.values[i]);
        }
        for (int i = 0; i < from.count; i++) {
            joined.c(from.tags[i], from.values[i]);
        }
        target.zzc = joined;
    }
}
