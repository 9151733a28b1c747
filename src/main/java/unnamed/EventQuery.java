/*
 * Turns an open SQLite database into the list of PersistedEvent rows for one context. It looks up
 * the context's id, reads at most one batch of that context's rows from events, and runs a second
 * query on event_metadata for each row to attach that event's name/value pairs.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the stored events of one upload context, at most one batch, each with its metadata.
 * A context that was never stored has no events.
 */
public final class EventQuery implements ValueMapper {
    public final int kind;
    public final Dispatcher store;
    public final TransportContext context;

    public EventQuery(int kind, Dispatcher store, TransportContext context) {
        this.kind = kind;
        this.store = store;
        this.context = context;
    }

    @Override
    public Object apply(Object rawValue) {
        SQLiteDatabase db = (SQLiteDatabase) rawValue;
        ArrayList<PersistedEvent> events = new ArrayList<>();
        Long contextId = Dispatcher.findContextId(db, context);
        if (contextId == null) {
            return events;
        }
        // The row cap is the default config's load batch size, passed as the LIMIT argument. No
        // ORDER BY is given, so SQLite decides which rows come first.
        Cursor cursor = db.query("events",
                new String[]{"_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload", "code"},
                "context_id = ?", new String[]{contextId.toString()}, null, null, null,
                String.valueOf(EventStoreConfig.DEFAULT.loadBatchSize));
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // A row with no stored encoding is read as proto.
                NamedEncoding encoding = new NamedEncoding(cursor.isNull(4) ? "proto" : cursor.getString(4));
                // Column indexes follow the projection above: 1 is the transport name, 6 the code
                // (null stays null), 5 the payload bytes, and 2 and 3 the two timestamps.
                EventInternal event = new EventInternal(cursor.getString(1),
                        cursor.isNull(6) ? null : cursor.getInt(6),
                        new EncodedPayload(encoding, cursor.getBlob(5)),
                        cursor.getLong(2), cursor.getLong(3), metadata(db, id));
                events.add(new PersistedEvent(id, context, event));
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    /**
     * Collects the name/value pairs of one event. An event without metadata gets an empty map, and
     * a repeated name keeps the value of the last row read.
     */
    public static HashMap metadata(SQLiteDatabase db, long eventId) {
        HashMap values = new HashMap();
        Cursor cursor = db.rawQuery("SELECT name, value FROM event_metadata WHERE event_id = ?",
                new String[]{String.valueOf(eventId)});
        try {
            while (cursor.moveToNext()) {
                values.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return values;
    }
}
