/*
 * Orders many kinds of list entries, with the kind chosen at construction picking both the type
 * each argument is cast to and the sort rule; arguments of another type raise ClassCastException.
 * Codes 0 to 19 each have a case, and any other kind falls through to the backup-entry ordering at
 * the end. Several cases put the most recent entry first by swapping which argument feeds each
 * side of the comparison.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

/** Single-method comparator adapter for a class carrying the comparison target type. */
public final class EntryComparator implements Comparator {
    public final int kind;
    public EntryComparator(int kind) { this.kind = kind; }

    @Override
    public int compare(Object o1, Object o2) {
        switch (kind) {
            case 0: {
                TuneEntry A = (TuneEntry) o1;
                TuneEntry B = (TuneEntry) o2;
                // Larger parsed sequence numbers sort first; ties fall back to a case-insensitive
                // name order, also descending.
                int byTime = Long.compare(BackupManager.parseSequence(B.name), BackupManager.parseSequence(A.name));
                return byTime != 0 ? byTime : B.name.compareToIgnoreCase(A.name);
            }
            case 1: {
                // The local names are swapped relative to the arguments, so the second argument's
                // time is compared first and newer files sort first.
                LogFileEntry B = (LogFileEntry) o1;
                LogFileEntry A = (LogFileEntry) o2;
                return Long.compare(A.modified, B.modified);
            }
            case 2: {
                LogEntry A = (LogEntry) o1;
                LogEntry B = (LogEntry) o2;
                return A.name.compareTo(B.name);
            }
            case 3: {
                PacketField A = (PacketField) o1;
                PacketField B = (PacketField) o2;
                // Sorts by unusedInt, then by byteOffset, both ascending.
                return A.unusedInt != B.unusedInt ? A.unusedInt - B.unusedInt : A.byteOffset - B.byteOffset;
            }
            case 4: {
                RunRecord A = (RunRecord) o1;
                RunRecord B = (RunRecord) o2;
                return A.runIndex != B.runIndex ? Integer.compare(A.runIndex, B.runIndex) : Long.compare(A.epoch, B.epoch);
            }
            case 5: {
                RunRecord A = (RunRecord) o1;
                RunRecord B = (RunRecord) o2;
                // Entries with a positive run index come after all others and sort by index among
                // themselves; the rest sort by epoch, oldest first. For run indexes 3, 0 and 1,
                // the order is the 0 entry, then 1, then 3.
                if (A.runIndex > 0 && B.runIndex > 0) return Integer.compare(A.runIndex, B.runIndex);
                if (A.runIndex > 0) return 1;
                if (B.runIndex > 0) return -1;
                return Long.compare(A.epoch, B.epoch);
            }
            case 6: {
                double[] A = (double[]) o1;
                double[] B = (double[]) o2;
                // Only element 0 of each array is compared, ascending.
                return Double.compare(A[0], B[0]);
            }
            case 7: {
                DynoRun B = (DynoRun) o1;
                // Argument names are swapped, so the most recently created run sorts first.
                DynoRun A = (DynoRun) o2;
                return Long.compare(A.created, B.created);
            }
            case 8: {
                Track a = (Track) o1;
                Track b = (Track) o2;
                return LocaleManager.compareLocalized(a.name, b.name);
            }
            case 9: {
                RouteInfo A = (RouteInfo) o1;
                RouteInfo B = (RouteInfo) o2;
                // Longest duration first.
                return Long.compare(B.durationMs, A.durationMs);
            }
            case 10: {
                LogEntry a = (LogEntry) o1;
                LogEntry b = (LogEntry) o2;
                // newest-first, then by name descending
                long ta = LogFile.logTimestamp(a), tb = LogFile.logTimestamp(b);
                // Equal timestamps fall through to a reverse name comparison.
                if (ta != tb) return ta > tb ? -1 : 1;
                return b.name.compareTo(a.name);
            }
            case 11: {
                HighlightItem A = (HighlightItem) o1;
                HighlightItem B = (HighlightItem) o2;
                return Float.compare(A.start, B.start);
            }
            case 12: {
                CellDelta A = (CellDelta) o1;
                CellDelta B = (CellDelta) o2;
                // Same rule as case 3, applied to each delta's field.
                return A.field.unusedInt != B.field.unusedInt
                    ? A.field.unusedInt - B.field.unusedInt : A.field.byteOffset - B.field.byteOffset;
            }
            case 13: {
                DataChannel A = (DataChannel) o1;
                DataChannel B = (DataChannel) o2;
                // Compares the aliased names with the localized comparison, so channels shown
                // under an alias sort by that alias.
                return LocaleManager.compareLocalized(ChannelRegistry.getAliasedName(A), ChannelRegistry.getAliasedName(B));
            }
            case 14: {
                File A = (File) o1;
                File B = (File) o2;
                // Oldest modification time first; cases 15 and 18 give the reverse.
                return Long.compare(A.lastModified(), B.lastModified());
            }
            case 15: {
                File A = (File) o1;
                File B = (File) o2;
                return Long.compare(B.lastModified(), A.lastModified());
            }
            case 16: {
                TreeFile B = (TreeFile) o1;
                // Names are swapped again, so the newest modified entry sorts first.
                TreeFile A = (TreeFile) o2;
                return Long.compare(A.modified, B.modified);
            }
            case 17: {
                // Higher run index first, then by name descending.
                File a = (File) o1;
                File b = (File) o2;
                String na = a.getName(), nb = b.getName();
                int sa = CaptureRecorder.parseRunIndex(na);
                int sb = CaptureRecorder.parseRunIndex(nb);
                return (sa != sb) ? Integer.compare(sb, sa) : nb.compareTo(na);
            }
            case 18: {
                File A = (File) o1;
                File B = (File) o2;
                return Long.compare(B.lastModified(), A.lastModified());
            }
            case 19: {
                TuneEntry A = (TuneEntry) o1;
                TuneEntry B = (TuneEntry) o2;
                // Newest modified first.
                return Long.compare(B.modified, A.modified);
            }
        }
        // Reached for every kind outside 0..19.
        LogEntry4 A = (LogEntry4) o1;
        LogEntry4 B = (LogEntry4) o2;
        // The base backup first, then newest-first by time, then by sequence.
        if (A.isBase != B.isBase) return A.isBase ? -1 : 1;
        if (A.timestamp != B.timestamp) return Long.compare(B.timestamp, A.timestamp);
        return Long.compare(B.sequence, A.sequence);
    }
}
