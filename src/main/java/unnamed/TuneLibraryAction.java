/*
 * Runs one of two steps for applying a library tune to the connected ECU, chosen by mode. Mode 0
 * stops if there is no live connection, if the ECU signature cannot be read, or if the tune names
 * a different signature. Otherwise it asks through RamHold before opening and hands over a new
 * instance in mode 1. Any other mode shows a progress dialog that cannot be cancelled and starts
 * TuneTransfer.upload, with a BaselineTable that holds the dialog, entry and result.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import cc.mibevo.dashforge.TuneLibraryActivity;

public final class TuneLibraryAction implements Runnable {
    public final int mode;
    public final TuneLibraryActivity activity;
    public final TuneEntry entry;
    public final OfflineResult result;
    public TuneLibraryAction(TuneLibraryActivity activity,
             TuneEntry entry, OfflineResult result, int i) {
        this.mode = i;
        this.activity = activity;
        this.entry = entry;
        this.result = result;
    }
    @Override
    public final void run() {
        
        switch (mode) {
            // checks the connection and the tune's signature, then asks
            // before applying
            case 0: {
                final TuneLibraryActivity activity = this.activity;
                final TuneEntry entry = this.entry;
                final OfflineResult result = this.result;
                final int requestCode = TuneLibraryActivity.DEFAULT_MODE;

                // EcuConnection.current is shared state. Both a null connection and a disconnected
                // one show message 3424.
                EcuConnection connection = EcuConnection.current;
                if (connection == null || !connection.isConnected()) {
                    Toast.makeText(activity,
                            TuneUtil.getStringOrFallback(activity, 3424), Toast.LENGTH_LONG).show();
                    return;
                }
                // the tune's signature must match the connected ECU's
                String connected = TuneUtil.getSignatureForDisplay(activity);
                // Both signatures are trimmed, and a null becomes empty, so surrounding whitespace
                // never causes a mismatch.
                connected = connected == null ? "" : connected.trim();
                final String tuneDev =
                        result.signature != null ? result.signature.trim() : "";
                // An empty connected signature cannot be compared, so dialog 3425/3426 ends the
                // attempt here.
                if (connected.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(TuneUtil.getStringOrFallback(activity, 3425))
                            .setMessage(TuneUtil.getStringOrFallback(activity, 3426))
                            .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10),
                                    null).show();
                    return;
                }
                // A tune without a signature passes this check. For example, a tune "A1" against a
                // connected "A2" shows message 3428 naming both.
                if (tuneDev.length() > 0 && !tuneDev.equals(connected)) {
                    new AlertDialog.Builder(activity)
                            .setTitle(TuneUtil.getStringOrFallback(activity, 3427))
                            .setMessage(TuneUtil.formatText(activity, 3428, tuneDev, connected))
                            .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10),
                                    null).show();
                    return;
                }
                // The page map loaded by RamHold supplies both the config for the prompt and the
                // page ids it covers.
                EcuConfig config = RamHold.loadPageMap(activity);
                RamHold.askBeforeOpen(activity, config,
                        new TuneLibraryAction(activity, entry, result, 1), null,
                        RamHold.buildPageIds(config));
                return;
            }
            // confirmed: run the transfer behind a blocking progress dialog
            default: {
                final TuneLibraryActivity activity = this.activity;
                final TuneEntry entry = this.entry;
                final OfflineResult result = this.result;
                final int requestCode = TuneLibraryActivity.DEFAULT_MODE;
                ProgressDialog dlg = new ProgressDialog(activity);
                dlg.setTitle(TuneUtil.formatText(activity, 3429, entry.name));
                // The dialog cannot be cancelled, so it stays up while the upload runs.
                // BaselineTable is handed the dialog.
                dlg.setCancelable(false);
                dlg.setMessage(
                        TuneUtil.getStringOrFallback(activity, 3430));
                dlg.show();
                // Uploads to the target "current". The BaselineTable built with mode 9 is the
                // callback that receives the outcome.
                TuneTransfer.upload(activity, "current",
                        false, null, new BaselineTable(activity, dlg, entry, result, 9));
                return;
            }
        }
    }
}
