/*
 * Runs one database job on the event store inside a single SQLite transaction and returns its
 * result. Kind 0 reads every row of the dropped-event table into a Summary. Any other kind prunes
 * old events: it first records how many events each transport is about to lose, then deletes them.
 * In both cases endTransaction sits in a finally block, so if an exception skips
 * setTransactionSuccessful the work is rolled back.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs one database task on the event store: kind 0 reads the dropped-event counts, any other
 * kind deletes events older than the retention period.
 */
public final class StoreTask implements ValueSupplier {

    public final int kind;

    public final Dispatcher store;

    public StoreTask(Dispatcher store, int kind) {
        this.kind = kind;
        this.store = store;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                {
                    int emptyValue = Summary.NONE;
                    // The accumulator's fields are preset to a null first and third value, an
                    // empty list and an empty string. The RowReader then fills it together with
                    // the counts map.
                    Bibliography cb = new Bibliography(1);
                    cb.first = null;
                    cb.second = new ArrayList<>();
                    cb.third = null;
                    cb.fourth = "";
                    HashMap counts = new HashMap<>();
                    SQLiteDatabase db = store.openDatabase();
                    db.beginTransaction();
                    Summary summary;
                    try {
                        Cursor cursor = db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]);
                        // Dispatcher.query passes the cursor to the RowReader, which folds each
                        // (log_source, reason, events_dropped_count) row into counts and the
                        // accumulator and produces the Summary.
                        summary = (Summary) Dispatcher.query(cursor, new RowReader(store, counts, cb, 3));
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    return summary;
                }
            default:
                {
                    // Example: with a clock of 1,000,000 ms and a clean-up age of 600,000 ms,
                    // events stamped before 400,000 ms are dropped.
                    long cutoff = store.clock.now() - store.policy.eventCleanUpAge;
                    int deleted;
                    SQLiteDatabase db = store.openDatabase();
                    db.beginTransaction();
                    try {
                        String[] cutoffArg = {String.valueOf(cutoff)};
                        // Counts per transport are taken before the delete, inside the same
                        // transaction, so the logged drop totals match exactly the rows being
                        // removed.
                        Cursor c = db.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", cutoffArg);
                        try {
                            while (c.moveToNext()) {
                                int count = c.getInt(0);
                                String transport = c.getString(1);
                                store.logDropped(count, DropReason.MESSAGE_TOO_OLD, transport);
                            }
                        } finally {
                            // The cursor is closed before the delete, even if logging throws.
                            c.close();
                        }
                        deleted = db.delete("events", "timestamp_ms < ?", cutoffArg);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    // Returns the number of deleted rows as reported by SQLiteDatabase.delete.
                    return deleted;
                }
        }
    }

}
