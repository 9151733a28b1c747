/*
 * Builds ChunkedMessage records from its arguments plus the factory's count, items and enabled
 * fields.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

public final class RecordFactory {
    public int count;

    public Serializable items;

    public boolean enabled;

    public ChunkedMessage createRecord(int id, String label, boolean flag) {
        // items must be an ArrayList or null, or the cast throws.
        return new ChunkedMessage(false, flag, this.enabled, id, this.count, label, ((ArrayList) items));
    }

}
