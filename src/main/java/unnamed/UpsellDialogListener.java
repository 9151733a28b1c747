/*
 * Handles a dialog button click in one of two ways, chosen by mode. Mode 0 treats the text as a
 * pro code: if normalizeProCode accepts it, a short toast is shown and activation starts with an
 * UpsellCallback; otherwise the message from InstallIds.validateCode, or a fallback string, is
 * shown and the activity is rebuilt. Any other mode trims the text as a link, warns when it is
 * empty, and otherwise starts SubscriptionManager.startLinkRequest. The toast lengths 0 and 1 are
 * Toast.LENGTH_SHORT and Toast.LENGTH_LONG.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.UpsellActivity;

public final class UpsellDialogListener implements DialogInterface.OnClickListener {
    public final UpsellActivity activity;
    public final EditText input;
    public final int mode;

    public UpsellDialogListener(UpsellActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (this.mode) {
            case 0: {
                UpsellActivity activity = this.activity;
                String raw = this.input.getText().toString();
                String norm = PlusUpgrade.normalizeProCode(raw);
                if (norm != null) {
                    Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 79), 0).show();
                    PlusUpgrade.activatePro(activity, norm, null, new UpsellCallback(activity, norm));
                    return;
                }
                // The raw text, not the normalized code, is checked again so the error message
                // matches what was typed.
                String error = InstallIds.validateCode(activity, raw, false);
                String msg = error != null ? error : TuneUtil.getStringOrFallback(activity, 49);
                Toast.makeText(activity, msg, 1).show();
                int ignored = UpsellActivity.NONE;
                activity.rebuild();
                return;
            }
            default: {
                UpsellActivity activity = this.activity;
                String link = this.input.getText().toString().trim();
                // An empty link stops here with a long toast, and no request is started.
                if (link.isEmpty()) {
                    Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 2637), 1).show();
                    return;
                }
                int ignored = UpsellActivity.NONE;
                Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 2319), 0).show();
                SubscriptionManager.startLinkRequest(activity, link, null, new UpsellCallback(activity, link));
            }
        }
    }
}
