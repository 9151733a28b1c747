package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.OutputTestActivity;

/**
 * The positive button of the output test's confirmation (kind 0): the output is set to the
 * confirmed option, as a tap sets it at once when rpm is low.
 */
public final class OutputConfirmListener implements DialogInterface.OnClickListener {
    public final OutputTestActivity activity;
    public final PacketField field;
    public final int option;
    public final int kind;

    public OutputConfirmListener(OutputTestActivity activity, PacketField field, int option, int kind) {
        this.activity = activity;
        this.field = field;
        this.option = option;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            activity.toggleOutput(field, option, true);
        }
    }
}
