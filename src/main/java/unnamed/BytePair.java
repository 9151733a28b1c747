/*
 * Holds two byte arrays as public mutable fields, null until assigned.
 */
package unnamed;

public final class BytePair {
    public byte[] first;
    public byte[] second;
}
