/*
 * Mutable holder of two strings and a rank, all null or 0 until assigned.
 */
package unnamed;

public final class LabelInfo {
    public String title;
    public String subtitle;
    public int rank;
}
