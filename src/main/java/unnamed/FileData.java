/*
 * Holds a file name together with its raw byte contents.
 */
package unnamed;

public final class FileData {
    public String name; public byte[] bytes;
}
