/*
 * Runs one of several upsell-screen actions on a click, chosen by the action code fixed at
 * construction: opening a subscription page, prompting for a code or for longer text, starting the
 * track screen, showing a restart prompt, restoring purchases, or, for any other code, a
 * confirmation dialog. Each instance holds one activity and one code, so each row needs its own
 * listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cc.mibevo.dashforge.TrackActivity;
import cc.mibevo.dashforge.UpsellActivity;

/**
 * Click handlers for all the rows/buttons in this screen.
 */
public final class ActionClickListener3 implements View.OnClickListener {
    public final UpsellActivity activity;
    public final int action;

    public ActionClickListener3(UpsellActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Codes 0 to 5 have their own branches; every other value, including negative ones,
        // reaches the default confirmation dialog.
        switch (action) {
            case 0:
                // Any failure to launch the view intent, such as no app able to handle it, becomes
                // a long toast instead of a crash.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/account/subscriptions?sku=dashforge_track&package=cc.mibevo.dashforge")));
                } catch (Throwable t) {
                    Toast.makeText(activity, TuneUtil.getString(activity, 2630), Toast.LENGTH_LONG).show();
                }   break;

            case 1: {
                // The field itself, not its text, goes to the positive-button listener, because
                // nothing has been typed yet when the dialog is built.
                final EditText codeIn = new EditText(activity);
                codeIn.setHint(TuneUtil.getString(activity, 2318));
                codeIn.setInputType(528385);
                codeIn.setSingleLine(true);
                // The negative button has a null listener, so it only closes the dialog; the typed
                // code is acted on only through UpsellDialogListener mode 1.
                new AlertDialog.Builder(activity)
                    .setTitle(TuneUtil.getString(activity, 177))
                    .setView(codeIn)
                    .setPositiveButton(TuneUtil.getString(activity, 2320), new UpsellDialogListener(activity, codeIn, 1))
                    .setNegativeButton(TuneUtil.getString(activity, 11), null)
                    .show();
            }   break;

            case 2:
                // Launch failures are swallowed silently here, unlike case 0, which shows a toast.
                try { activity.startActivity(new Intent(activity, TrackActivity.class)); } catch (Throwable t) { }
                break;

            case 3:
                UpdateManager.showRestartDialog(activity);
                break;

            case 4:
                PlayBilling.restore(2, 0, activity, null);
                break;

            case 5: {
                // Unlike case 1, this field is not single-line and shows at least three lines, and
                // its text goes to UpsellDialogListener mode 0.
                final EditText codeIn = new EditText(activity);
                codeIn.setHint(TuneUtil.getString(activity, 78));
                codeIn.setInputType(655361);
                codeIn.setMinLines(3);
                new AlertDialog.Builder(activity)
                    .setTitle(TuneUtil.getString(activity, 48))
                    .setView(codeIn)
                    .setPositiveButton(TuneUtil.getString(activity, 12), new UpsellDialogListener(activity, codeIn, 0))
                    .setNegativeButton(TuneUtil.getString(activity, 11), null)
                    .show();
            }   break;

            default:
                // The positive button hands off to DialogActionListener with code 9; the negative
                // one only dismisses.
                new AlertDialog.Builder(activity)
                    .setTitle(TuneUtil.getString(activity, 168))
                    .setMessage(TuneUtil.getString(activity, 169))
                    .setPositiveButton(TuneUtil.getString(activity, 55), new DialogActionListener(9, activity))
                    .setNegativeButton(TuneUtil.getString(activity, 56), null)
                    .show();
                break;
        }
    }
}
