package unnamed;

import android.content.DialogInterface;

/**
 * Runs once the user has confirmed the event log dialog's clear button (kind 0): the event log
 * file is emptied.
 */
public final class OverlayCallback implements DialogInterface.OnClickListener {
    public final int kind;

    public OverlayCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            LapStorage.eventLogSpec.clear();
        }
    }
}
