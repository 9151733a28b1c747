/*
 * Plain mutable record of an event's type, timestamp, category, action and label.
 */
package unnamed;

public final class EventRecord {

    public int type;
    public long timestamp;
    public String category;
    public String action;
    public String label;
}
