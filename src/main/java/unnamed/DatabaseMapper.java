/*
 * Turns a database handle or cursor into a result according to kind, and gathers static helpers
 * that each throw one exception type with a given message. The kind-3 path runs one join query and
 * turns each row into a transport context through TransportContext's builder. The cursor is closed
 * before the method returns. sneakyThrow lets a checked exception leave a method that declares
 * none.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Maps a query input: kind 3 lists the transport contexts that have stored events; any other kind
 * tells whether a cursor has rows. Also holds small throw helpers.
 */
public final class DatabaseMapper implements ValueMapper {

    public final int kind;

    public DatabaseMapper(int kind) { this.kind = kind; }

    /**
     * For index 5 and size 3 the message is "Index:5, Size:3".
     */
    public static void throwIndexOutOfBounds(int index, int size) {
        String message = "Index:" + index + ", Size:" + size;
        throw new IndexOutOfBoundsException(message);
    }

    /** Throws IndexOutOfBoundsException unless 0 <= index < size. */
    public static void checkIndex(int index, int size) {
        // For size 3, indices 0 to 2 pass, and 3 or -1 throw.
        if (index < 0 || index >= size) {
            throwIndexOutOfBounds(index, size);
        }
    }

    public static void throwIOException(String message) {
        // Thrown unchecked-style, without a throws clause.
        throw DatabaseMapper.<RuntimeException>sneakyThrow(new IOException(message));
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    /** Refuses input that can't be used, with the reason. */
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwNullPointer(String message) {
        throw new NullPointerException(message);
    }

    public static void throwChecked(String message) throws DataException2 {
        throw new DataException2(message);
    }

    public static void throwInvalidData(String message) throws InvalidDataException {
        throw new InvalidDataException(message);
    }

    @Override
    public Object apply(Object raw) {
        switch (kind) {
            case 3: {
                // DISTINCT keeps one row per context however many events refer to it, and the join
                // leaves out contexts with no events.
                Cursor cursor = ((SQLiteDatabase) raw).rawQuery(
                    "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                    new String[0]);
                try {
                    ArrayList tcs = new ArrayList();
                    while (cursor.moveToNext()) {
                        CrankingSettingsHolder builder = TransportContext.builder();
                        builder.setBackendName(cursor.getString(1));
                        // Column numbers follow the SELECT list: 1 is the backend name, 2 the
                        // priority and 3 the extras; column 0, _id, is selected but not read.
                        builder.tertiary = PriorityMapper.fromValue(cursor.getInt(2));
                        String extras = cursor.getString(3);
                        // Extras are stored as Base64 text and decoded with default flags; a null
                        // column leaves the extras null.
                        builder.secondary = extras == null ? null : Base64.decode(extras, 0);
                        tcs.add(builder.buildConfig());
                    }
                    return tcs;
                } finally {
                    // The cursor is closed even when building a context throws.
                    cursor.close();
                }
            }
            default: {
                // Every kind other than 3 expects raw to be a Cursor, and gives true for one row
                // or more.
                return ((Cursor) raw).getCount() > 0;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the Throwable is thrown unchanged, checked or not. The
        // declared RuntimeException is never returned and only lets callers write throw.
        throw (T) thrown;
    }
}
