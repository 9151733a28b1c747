/*
 * Plain holder for a time value, a label and a text value.
 */
package unnamed;

public final class TimedNote {
    public long timeMillis;
    public String label;
    public String value;
}
