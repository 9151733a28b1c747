/*
 * Plain holder for an attachment's bytes, an int kind, a title and a Uri.
 */
package unnamed;

import android.net.Uri;

public final class FileAttachment {
    public byte[] data;
    public int kind;
    public String title;
    public Uri uri;
}
