package unnamed;

import org.json.JSONObject;

/**
 * One file kept by the cloud file service, as its manifest lists it ("items": kind, name,
 * version, hash, size, updated). complete is set when the same version is already stored here.
 */
public final class LogFileEntry {
    public final JSONObject json;
    public final String kind;
    public final String name;
    public final String title;
    public final String id;
    public final long size;
    public final long modified;
    public final boolean isFolder;
    public boolean complete;

    public LogFileEntry(JSONObject json) {
        this.json = json;
        this.kind = json.optString("kind");
        this.name = json.optString("name");
        this.title = json.optString("title", this.name);
        this.id = json.optString("id", this.kind);
        this.size = json.optLong("size");
        this.modified = json.optLong("updated");
        this.isFolder = json.optBoolean("folder");
    }
}
