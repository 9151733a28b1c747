package unnamed;

import java.util.Map;

/**
 * An update offer read from the update manifest: the newer version's name and code, its release
 * notes by language, and the APK's address (null unless it passed the address check).
 */
public final class UpdateInfo {
    public String versionName;
    public int versionCode;
    public Map notes;
    public String apkUrl;
}
