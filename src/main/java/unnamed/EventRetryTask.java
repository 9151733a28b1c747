/*
 * Works through the session's dispatcher for the database and the drop counts, and through its
 * clock for the next call time; every path returns null.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

// Counts a failed attempt for each event of the batch, drops the events that reached 16
// attempts and schedules the next try
public final class EventRetryTask implements ExecutableTask {
    public final TuneSession store;
    public final Iterable ids;
    public final TransportContext callback;
    public final long retryDelay;

    public EventRetryTask(TuneSession store, Iterable ids, TransportContext callback, long retryDelay) {
        this.store = store;
        this.ids = ids;
        this.callback = callback;
        this.retryDelay = retryDelay;
    }

    @Override
    public final Object execute2() {
        TuneSession s = this.store;
        Dispatcher c = s.dispatcher;
        Iterable batch = this.ids;
        // An empty batch skips the database entirely, but the next call time is still recorded.
        if (batch.iterator().hasNext()) {
            String inSql = Dispatcher.placeholders(batch);
            String sql = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in ".concat(inSql);
            SQLiteDatabase db = c.openDatabase();
            // One transaction keeps the increment, the drop counts and the delete together; if any
            // step throws, endTransaction runs without setTransactionSuccessful and all changes
            // roll back.
            db.beginTransaction();
            try {
                db.compileStatement(sql).execute();
                // The count covers every event at 16 attempts or more, not just this batch, and is
                // logged per transport before those rows are deleted.
                Cursor cur = db.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name",
                        null);
                try {
                    while (cur.moveToNext()) {
                        int count = cur.getInt(0);
                        String name = cur.getString(1);
                        c.logDropped(count, DropReason.MAX_RETRIES_REACHED, name);
                    }
                } finally {
                    cur.close();
                }
                db.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // The next call time is the clock's now plus retryDelay, e.g. now 1000 and retryDelay
        // 30000 give 31000.
        long when = s.clock.now() + this.retryDelay;
        c.recordNextCallTime(this.callback, when);
        return null;
    }
}
