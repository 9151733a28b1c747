/*
 * Answers one of two questions about a transport context on the database, chosen by mode. Mode 0
 * reports whether any events row references the context's stored id. Any other mode runs an
 * EventQuery through the dispatcher's inTransaction and returns its result as an Iterable.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class DatabaseQuery implements DbTask {
    public final int mode;
    public final TuneSession owner;
    public final TransportContext key;

    public DatabaseQuery(TuneSession owner, TransportContext tune, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.key = tune;
    }

    @Override
    public Object execute() {
        int mode = this.mode;
        TransportContext tune = key;
        TuneSession session = owner;
        switch (mode) {
            case 0: {
                Dispatcher dbHelper = session.dispatcher;
                SQLiteDatabase db = dbHelper.getDatabase();
                // The id lookup and the event probe share one transaction, and endTransaction in
                // finally rolls it back if either throws.
                db.beginTransaction();
                Boolean found;
                try {
                    Long id = Dispatcher.findContextId(db, tune);
                    if (id == null) {
                        found = false;
                    } else {
                        // LIMIT 1 stops at the first match, so moveToNext is true only when such a
                        // row exists.
                        try (Cursor cursor = dbHelper.getDatabase().rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1",
                                new String[]{id.toString()})) {
                            found = cursor.moveToNext();
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return found;
            }
            default: {
                Dispatcher dbHelper2 = session.dispatcher;
                return (Iterable) dbHelper2.inTransaction(new EventQuery(0, dbHelper2, tune));
            }
        }
    }
}
