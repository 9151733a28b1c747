package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the rows of log_event_dropped (log source, reason, count) into counts, one list of
 * dropped-event entries per log source, and builds the store's Summary from them: summary holds
 * its window, its per-source lists, its storage use and its label as it is filled.
 */
public final class RowReader implements ValueMapper {
    public final Dispatcher store;
    public final Map counts;
    public final Bibliography summary;
    public final int kind;

    public RowReader(Dispatcher store, Map counts, Bibliography summary, int kind) {
        this.store = store;
        this.counts = counts;
        this.summary = summary;
        this.kind = kind;
    }

    @Override
    public Object apply(Object rawValue) {
        Cursor cursor = (Cursor) rawValue;
        while (cursor.moveToNext()) {
            String source = cursor.getString(0);
            List entries = (List) counts.get(source);
            if (entries == null) {
                entries = new ArrayList();
                counts.put(source, entries);
            }
            entries.add(new TimedEntry(cursor.getLong(2), reason(cursor.getInt(1))));
        }
        for (Object o : counts.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            ((List) summary.second).add(new NamedList((String) entry.getKey(), (List) entry.getValue()));
        }
        // The store keeps no time of an earlier summary, so the window runs from 0 to now.
        summary.first = new TimeRange(0, store.clock.now());
        SQLiteDatabase db = store.openDatabase();
        long used = db.compileStatement("PRAGMA page_count").simpleQueryForLong()
                * db.compileStatement("PRAGMA page_size").simpleQueryForLong();
        summary.third = new StorageMetrics(new LongRange(used, store.policy.maxStorageSizeBytes));
        return new Summary((TimeRange) summary.first, (List) summary.second, (StorageMetrics) summary.third,
                (String) summary.fourth);
    }

    /** The reason with this number; REASON_UNKNOWN for a number it doesn't know. */
    public static DropReason reason(int number) {
        for (DropReason reason : DropReason.values()) {
            if (reason.number == number) {
                return reason;
            }
        }
        return DropReason.REASON_UNKNOWN;
    }
}
