/*
 * Shows a long-press dialog whose content depends on mode. Mode 0 treats the host as a
 * LogViewerActivity and the data as a LogEntry, and offers four actions handled by a
 * LogEntryDialogListener. Any other mode treats them as an UpsellActivity and an Entitlement, and
 * shows a confirm dialog handled by a DialogClickListener2.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import cc.mibevo.dashforge.LogViewerActivity;
import cc.mibevo.dashforge.UpsellActivity;

/**
 * OnLongClickListener that opens a long-press dialog, chosen by {@code mode}.
 */
public final class ActionLongClickListener implements View.OnLongClickListener {

    /**
     * Only 0 is tested. Every other value takes the default branch, so host and data must have the
     * types that branch casts to, or the cast throws ClassCastException.
     */
    public final int mode;
    public final ForgeBaseActivity host;
    public final Object data;

    public ActionLongClickListener(ForgeBaseActivity log, Object entry, int mode) {
        this.mode = mode;
        this.host = log;
        this.data = entry;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (mode) {
            case 0: {
                LogViewerActivity log = (LogViewerActivity) host;
                LogEntry entry = (LogEntry) data;
                // The four item labels are passed in order. LogEntryDialogListener receives the
                // same log and entry, so it acts on the pressed row. The negative button has a
                // null listener, so it only closes the dialog.
                new AlertDialog.Builder(log)
                        .setTitle(DashForgeUtils.formatSessionName(entry.name))
                        .setItems(new String[]{
                                        TuneUtil.getStringOrFallback(log, 1761),
                                        TuneUtil.getStringOrFallback(log, 1762),
                                        TuneUtil.getStringOrFallback(log, 1763),
                                        TuneUtil.getStringOrFallback(log, 1764)
                                },
                                new LogEntryDialogListener(log, entry, 0))
                        .setNegativeButton(TuneUtil.getStringOrFallback(log, 11), null)
                        .show();
                // Returning true consumes the long press, so the view does not also run its normal
                // long-click handling.
                return true;
            }
            default: {
                UpsellActivity up = (UpsellActivity) host;
                Entitlement ent = (Entitlement) data;
                // Only the positive button does anything, through DialogClickListener2 mode 29
                // with this activity and entitlement.
                new AlertDialog.Builder(up)
                        .setTitle(TuneUtil.getStringOrFallback(up, 50))
                        .setMessage(TuneUtil.getStringOrFallback(up, 51))
                        .setPositiveButton(TuneUtil.getStringOrFallback(up, 52),
                                new DialogClickListener2(29, up, ent))
                        .setNegativeButton(TuneUtil.getStringOrFallback(up, 11), null)
                        .show();
                return true;
            }
        }
    }
}
