package unnamed;

import java.util.HashMap;

/**
 * The logs uploaded in this run of the app: file name to the id of the upload session that took
 * it. Readers and writers synchronize on the map.
 */
public final class UploadCache {
    public static final HashMap uploadedIds = new HashMap();
}
