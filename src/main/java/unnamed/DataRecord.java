/*
 * Mutable holder for a timestamp, a count, three strings and a flag.
 */
package unnamed;

public final class DataRecord {
    public long timestamp;
    public int count;
    public String title, subtitle, detail;
    public boolean enabled;
}
