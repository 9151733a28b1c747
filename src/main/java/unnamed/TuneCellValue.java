/*
 * Mutable holder for one cell's int value, text and flag.
 */
package unnamed;

public final class TuneCellValue {
    public int value;
    public String text;
    public boolean flag;
}
