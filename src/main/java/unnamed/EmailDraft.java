package unnamed;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Files to hand to another app (mail or share) with AtomicHelper.shareFiles: their type and
 * content URIs, and optionally recipients, subject and body. With requireResolvable set,
 * shareFiles reports failure when no app takes them, so the caller can fall back.
 */
public final class EmailDraft {
    public final String mimeType;
    public final String chooserTitle;
    public final ArrayList<Uri> attachments = new ArrayList<>();
    public String[] recipients;
    public String subject;
    public String body;
    public boolean requireResolvable;

    public EmailDraft(String mimeType, String chooserTitle) {
        this.mimeType = mimeType;
        this.chooserTitle = chooserTitle;
    }

    public final void addAttachment(Uri uri) {
        attachments.add(uri);
    }
}
