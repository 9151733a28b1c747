package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.SystemClock;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The event store: the SQLite database (EventDatabaseHelper's schema) in which events wait for
 * their upload, with their upload contexts and the counts of events dropped unsent. It also
 * guards work on the database: submit runs a task inside one transaction.
 */
public final class Dispatcher implements ClosableResource {
    public final MultiTask clock;
    public final MultiTask uptimeClock;
    public final EventStoreConfig policy;
    public final EventDatabaseHelper schema;
    public final ValueProvider packageName;

    public Dispatcher(MultiTask clock, MultiTask uptimeClock, EventStoreConfig policy, EventDatabaseHelper schema,
                      ValueProvider packageName) {
        this.clock = clock;
        this.uptimeClock = uptimeClock;
        this.policy = policy;
        this.schema = schema;
        this.packageName = packageName;
    }

    /**
     * The writable database. While another connection holds it locked, opening is tried again
     * until the critical-section timeout has passed.
     */
    public final SQLiteDatabase openDatabase() {
        long start = uptimeClock.now();
        while (true) {
            try {
                return schema.getWritableDatabase();
            } catch (SQLiteDatabaseLockedException e) {
                if (uptimeClock.now() >= start + policy.criticalSectionTimeoutMs) {
                    throw new IllegalStateException("Timed out while trying to open db.", e);
                }
                SystemClock.sleep(50);
            }
        }
    }

    /** openDatabase under the name other callers use. */
    public final SQLiteDatabase getDatabase() {
        return openDatabase();
    }

    /** Runs fn on the database inside one transaction and returns its result. */
    public final Object inTransaction(ValueMapper fn) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        try {
            Object result = fn.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /** Runs task inside one transaction, so no other work on the store interleaves with it. */
    public final Object submit(DbTask task) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        try {
            Object result = task.execute();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /** The stored id of the upload context, or null when it was never stored. */
    public static Long findContextId(SQLiteDatabase db, TransportContext context) {
        StringBuilder where = new StringBuilder("backend_name = ? and priority = ?");
        ArrayList<String> args = new ArrayList<>();
        args.add(context.backendName);
        args.add(String.valueOf(PriorityMapper.toInt(context.priority)));
        if (context.extras != null) {
            where.append(" and extras = ?");
            args.add(Base64.encodeToString(context.extras, Base64.DEFAULT));
        } else {
            where.append(" and extras is null");
        }
        Cursor cursor = db.query("transport_contexts", new String[]{"_id"}, where.toString(),
                args.toArray(new String[0]), null, null, null);
        try {
            return cursor.moveToNext() ? Long.valueOf(cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /** Applies fn to the cursor and closes the cursor, also when fn throws. */
    public static Object query(Cursor cursor, ValueMapper fn) {
        try {
            return fn.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    /** The ids as an SQL list: 1, 2 and 3 give "(1,2,3)". */
    public static String placeholders(Iterable ids) {
        StringBuilder sb = new StringBuilder("(");
        Iterator it = ids.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        return sb.append(')').toString();
    }

    /** Adds count to the events of logSource dropped for reason. */
    public final void logDropped(int count, DropReason reason, String logSource) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        try {
            String[] key = {logSource, String.valueOf(reason.number)};
            Cursor cursor = db.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", key);
            boolean known;
            try {
                known = cursor.moveToNext();
            } finally {
                cursor.close();
            }
            if (known) {
                db.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ?"
                        + " WHERE log_source = ? AND reason = ?", new Object[]{count, logSource, reason.number});
            } else {
                ContentValues values = new ContentValues();
                values.put("log_source", logSource);
                values.put("reason", reason.number);
                values.put("events_dropped_count", count);
                db.insert("log_event_dropped", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Stores when the context may upload next. */
    public final void recordNextCallTime(TransportContext context, long when) {
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        try {
            long id = contextId(db, context);
            ContentValues values = new ContentValues();
            values.put("next_request_ms", when);
            db.update("transport_contexts", values, "_id = ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the event for its upload context. With the store at its size limit the event is
     * dropped as CACHE_FULL, and a payload over the per-row limit as PAYLOAD_TOO_BIG.
     */
    public final void persist(TransportContext context, EventInternal event) {
        byte[] payload = event.encodedPayload.bytes;
        if (payload.length > policy.maxBlobByteSizePerRow) {
            logDropped(1, DropReason.PAYLOAD_TOO_BIG, event.transportName);
            return;
        }
        SQLiteDatabase db = openDatabase();
        db.beginTransaction();
        try {
            long pages = db.compileStatement("PRAGMA page_count").simpleQueryForLong();
            long pageSize = db.compileStatement("PRAGMA page_size").simpleQueryForLong();
            if (pages * pageSize >= policy.maxStorageSizeBytes) {
                logDropped(1, DropReason.CACHE_FULL, event.transportName);
            } else {
                ContentValues values = new ContentValues();
                values.put("context_id", contextId(db, context));
                values.put("transport_name", event.transportName);
                values.put("timestamp_ms", event.eventMillis);
                values.put("uptime_ms", event.uptimeMillis);
                values.put("payload_encoding", event.encodedPayload.encoding.name);
                values.put("code", event.code);
                values.put("num_attempts", 0);
                values.put("payload", payload);
                long eventId = db.insert("events", null, values);
                for (Object o : event.autoMetadata.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    ContentValues meta = new ContentValues();
                    meta.put("event_id", eventId);
                    meta.put("name", (String) entry.getKey());
                    meta.put("value", (String) entry.getValue());
                    db.insert("event_metadata", null, meta);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The stored id of the upload context, storing the context first when it is new. */
    public static long contextId(SQLiteDatabase db, TransportContext context) {
        Long id = findContextId(db, context);
        if (id != null) {
            return id;
        }
        ContentValues values = new ContentValues();
        values.put("backend_name", context.backendName);
        values.put("priority", PriorityMapper.toInt(context.priority));
        values.put("next_request_ms", 0);
        if (context.extras != null) {
            values.put("extras", Base64.encodeToString(context.extras, Base64.DEFAULT));
        }
        return db.insert("transport_contexts", null, values);
    }

    @Override
    public final void close() {
        schema.close();
    }
}
