/*
 * Mutable record whose key is fixed at construction. status is set by the constructor, and all
 * other fields start null, 0 or false.
 */
package unnamed;

public final class PackageRecord {
    public final String key;
    public String name;
    public String label;
    public String version;
    public String path;
    public int retryCount;
    public int status;
    public boolean enabled;
    public boolean pinned;

    public PackageRecord(int status, String key) {
        this.key = key;
        this.status = status;
    }
}
