/*
 * Creates the four tables on first open, with foreign keys switched on so that deleting rows
 * cascades down to their children. Any change of schema version, up or down, drops every table and
 * builds them again, so stored events and drop counts are lost.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database that events wait in until they are uploaded: the events with their payload and
 * metadata, the upload contexts (backend and priority) with their next allowed upload time,
 * and the counts of events dropped unsent. An older schema is dropped and made anew.
 */
public final class EventDatabaseHelper extends SQLiteOpenHelper {
    public static final Integer schemaVersion = 1;

    public EventDatabaseHelper(int version, Context context, String name) {
        super(context, name, null, version);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // onConfigure runs on every open. SQLite leaves foreign keys off by default, and without
        // them the ON DELETE CASCADE clauses below would not remove events or metadata when their
        // parent row goes.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is one context per backend, priority and extras combination. In SQLite, NULLs
        // count as distinct under UNIQUE, so two rows with null extras do not collide.
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL,"
                + " priority INTEGER NOT NULL, next_request_ms INTEGER NOT NULL DEFAULT 0, extras TEXT,"
                + " UNIQUE (backend_name, priority, extras))");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL,"
                + " transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, uptime_ms INTEGER NOT NULL,"
                + " payload_encoding TEXT, payload BLOB NOT NULL, code INTEGER, num_attempts INTEGER NOT NULL DEFAULT 0,"
                + " FOREIGN KEY (context_id) REFERENCES transport_contexts(_id) ON DELETE CASCADE)");
        // Lets lookups and cascading deletes by context find a context's events without scanning
        // the whole table.
        db.execSQL("CREATE INDEX events_backend_id ON events(context_id)");
        db.execSQL("CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL,"
                + " name TEXT NOT NULL, value TEXT NOT NULL,"
                + " FOREIGN KEY (event_id) REFERENCES events(_id) ON DELETE CASCADE)");
        // The key (log_source, reason) keeps a single running count for each source and reason
        // pair.
        db.execSQL("CREATE TABLE log_event_dropped (log_source VARCHAR(45) NOT NULL, reason INTEGER NOT NULL,"
                + " events_dropped_count BIGINT NOT NULL, PRIMARY KEY (log_source, reason))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreate(db);
    }

    public void recreate(SQLiteDatabase db) {
        // Children are dropped before the tables they reference: metadata before events, and
        // events before transport_contexts.
        db.execSQL("DROP TABLE IF EXISTS log_event_dropped");
        db.execSQL("DROP TABLE IF EXISTS event_metadata");
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS transport_contexts");
        onCreate(db);
    }
}
