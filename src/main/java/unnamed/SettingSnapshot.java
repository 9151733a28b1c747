package unnamed;

/**
 * One setting as a kept verification stores it: name, page and offset, the raw and shown value,
 * the bytes as hex, and whether it is a table. FileScanHelper.loadKeptVerification reads it back.
 */
public final class SettingSnapshot {
    public String name;
    public int page;
    public int offset;
    public String raw;
    public String value;
    public String hex;
    public boolean table;
}
