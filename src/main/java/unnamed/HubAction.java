package unnamed;

import android.content.DialogInterface;

/**
 * A button of the dashboard's quick-tune dialogs. Kind 16 declines the tune saved under another
 * dash and opens the tune picker for the element instead.
 */
public final class HubAction implements DialogInterface.OnClickListener {
    public final CallbackHub hub;
    public final String key;
    public final TplElement element;
    public final int kind;

    public HubAction(CallbackHub hub, String key, TplElement element, int kind) {
        this.hub = hub;
        this.key = key;
        this.element = element;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 16) TuneController2.showTuneDialog((TuneController2) hub.owner, key, element);
    }
}
