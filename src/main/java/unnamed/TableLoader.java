package unnamed;

import android.content.Context;

/**
 * Re-reads a table of the linked car by name when a tuning session ends, so that what is cached
 * matches the ECU.
 */
public final class TableLoader {
    private TableLoader() {
    }

    /** Re-reads the named table; the receiver gets null, or the error when it can't be read. */
    public static void load(Context context, String tableName, Receiver receiver) {
        TableSetting table = TableSetting.forSetting(context, tableName);
        if (table == null) {
            receiver.onResult(TuneUtil.getStringOrFallback(context, 3052));
            return;
        }
        table.scanTable(data -> receiver.onResult(data == null ? TuneUtil.getStringOrFallback(context, 3052) : null));
    }
}
