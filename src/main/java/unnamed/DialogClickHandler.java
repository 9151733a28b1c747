/*
 * Handles a click in one of several dialogs, with mode picking the action and four untyped slots
 * holding that action's inputs, cast separately in each branch. The constructors fill those slots
 * in different orders, so the same argument position can land in a different field depending on
 * which constructor built the handler. The language and share branches move their longer work onto
 * new named threads, while the other branches work directly in onClick.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.SettingsViewerActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.util.ArrayList;

/**
 * DialogInterface.OnClickListener dispatcher. Behaviour is selected by 'mode':
 *   0 = language picker
 *   1 = save a tune and report the result
 *   2 = bind a shared link
 *   3 = apply an edited setting value
 *   4 = start a share link for the checked option
 *   5 = finish an offline save
 *   other = store auto-tune results
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    /**
     * The meaning of each of these four slots depends on mode and on the constructor used; the
     * casts in onClick show which type each branch expects.
     */
    public final Object data;
    public final Object callback;
    public final Object target;
    public final Object extra;
    /** Selects which dialog action onClick performs. */
    public final int mode;

    /** Offline-save constructor (mode 5). */
    public DialogClickHandler(TuneController2 controller, Runnable next, Activity activity, Runnable onFailure) {
        this.mode     = 5;
        this.data     = controller;
        this.callback = next;
        this.target   = activity;
        this.extra    = onFailure;
    }

    /**
     * Unlike the other constructors, the first argument goes into extra, the second into target,
     * the third into data and the fourth into callback.
     */
    public DialogClickHandler(Object dialogObj, Object etVal, Object res, Object origData, int mode) {
        this.mode   = mode;
        this.extra  = dialogObj;
        this.target = etVal;
        this.data   = res;
        this.callback= origData;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                // Language picker dialog.
                BackgroundTask5 task = (BackgroundTask5) this.callback;
                dialog.dismiss();
                Activity activity = (Activity) this.target;
                if (which == 0) {
                    // First entry: clear the language override.
                    LocaleManager.setLanguage(activity, "");
                    // langs[0] supplies the name shown in the confirmation alert after the task
                    // has run.
                    String[] langs = (String[]) this.data;
                    String autoLang = langs[0];
                    task.run();
                    LocaleManager.showAlert(activity, TuneUtil.formatText(activity, 9, autoLang));
                } else {
                    // A specific language was chosen; fetch it on a worker thread.
                    ArrayList<LabelInfo> avail = (ArrayList<LabelInfo>) this.extra;
                    // List positions are shifted by one because item 0 is the automatic entry, so
                    // which 3 picks avail.get(2).
                    LabelInfo chosen = avail.get(which - 1);
                    // The non-cancelable busy dialog is passed to the worker thread together with
                    // the activity and the task.
                    AlertDialog busy = new AlertDialog.Builder(activity)
                        .setTitle(TuneUtil.getStringOrFallback(activity, 1))
                        .setMessage(TuneUtil.formatText(activity, 6, chosen.subtitle))
                        .setCancelable(false)
                        .show();
                    Context appCtx = activity.getApplicationContext();
                    new Thread(new BackgroundTask2(chosen, appCtx, busy, activity, task, 0), "lang-download").start();
                }
                return;
            case 1:
                // Save the tune and report the outcome.
                Activity a1 = (Activity) this.target;
                OfflineResult tune = (OfflineResult) this.data;
                // save returns an error text or null; null shows string 1498, otherwise 1497
                // formatted with the error, and extra runs in both cases.
                String err = TuneStore.save(a1, tune, (String) this.callback);
                android.widget.Toast.makeText(a1, err != null ? TuneUtil.formatText(a1, 1497, err) : TuneUtil.getStringOrFallback(a1, 1498), android.widget.Toast.LENGTH_LONG).show();
                ((Runnable) this.extra).run();
                return;
            case 2:
                // Bind the shared link for the dashboard's current session.
                DashActivity dash = (DashActivity) ((TuneController2) ((CallbackHub) this.extra).owner).host;
                String sig = (String) this.target;
                String url = (String) this.data;
                Dashboard session = dash.dashView;
                // With no dashboard view loaded, the binding gets an empty key rather than a
                // session key.
                FileUtil2.putBinding(dash, sig, url, true, session != null ? session.dashKey : "");
                ((DeferredAction) this.callback).run();
                return;
            case 3:
                // Apply a user-entered setting value, either with the field's own
                // scale or with scale/offset evaluated from formulas.
                SettingsViewerActivity sv = (SettingsViewerActivity) this.extra;
                PacketField field = (PacketField) this.data;
                String rawIn;
                double hr;
                // Any parse failure, including one thrown by PacketField.parseFinite, shows
                // message 3566 and writes nothing.
                try { rawIn = ((EditText) this.target).getText().toString().trim(); hr = PacketField.parseFinite(rawIn); }
                catch (Throwable ex) {
                    sv.showMessage(TuneUtil.getStringOrFallback(sv, 3566));
                    return;
                }
                long encodeVal;
                String msg;
                if (field.scaleFormula != null || field.offsetFormulaText != null) {
                    // Formula-driven: scale/offset are evaluated against the live values.
                    ValueCache vc = ValueCache.activeFor(sv.sourcePath);
                    double scale = field.evaluateScale(vc);
                    double offset = field.evaluateOffset(vc);
                    // A NaN, infinite or zero scale, or a NaN or infinite offset, cancels the
                    // write with message 3590 before any encoding.
                    if (Double.isNaN(scale) || Double.isInfinite(scale) || scale == 0.0 || Double.isNaN(offset) || Double.isInfinite(offset)) {
                        sv.showMessage(TuneUtil.getStringOrFallback(sv, 3590));
                        return;
                    }
                    boolean dcaR2 = SettingsViewerActivity.isSessionActive();
                    // The range check is applied to the raw entered value here, and only when the
                    // field is convertible for the current session state.
                    if (UnitConverter.isConvertible(field, dcaR2) && !field.inRange(hr)) {
                        sv.showMessage(TuneUtil.formatText(sv, 3585, sv.describeRange(field)));
                        return;
                    }
                    encodeVal = field.encodeWith(hr, scale, offset);
                    msg = SettingsViewerActivity.formatValue(hr, scale);
                } else {
                    // Simple: convert the entered value, then encode with the field's own scale.
                    boolean dcaR1 = SettingsViewerActivity.isSessionActive();
                    // The entered value is converted first, so both the range check and the
                    // encoding use the converted value, while the message still uses the entered
                    // one.
                    double natural = UnitConverter.toDisplay(sv, field, hr, dcaR1);
                    if (UnitConverter.isConvertible(field, SettingsViewerActivity.isSessionActive()) && !field.inRange(natural)) {
                        // Out of the field's range: refuse the write.
                        sv.showMessage(TuneUtil.formatText(sv, 3585, sv.describeRange(field)));
                        return;
                    }
                    encodeVal = field.encode(natural);
                    msg = SettingsViewerActivity.formatValue(hr, field.scale);
                }
                // Both paths end here: the encoded value is turned into bytes and written at the
                // field's own byte offset, with msg as the text and callback as the last argument.
                SettingsViewerActivity.writeValue(sv, field, field.byteOffset, field.toBytes(encodeVal), msg, (String) this.callback);
                return;
            case 4:
                // Share link; the option is the checked list item (default: third entry).
                int fmtChoice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                Activity a4 = (Activity) this.target;
                String username = (String) this.data;
                String uuid = (String) this.callback;
                FileTransform fmt = (FileTransform) this.extra;
                // getCheckedItemPosition returns -1 when nothing is checked, so fmtChoice falls
                // back to 2 and reads shareDays[2].
                if (fmtChoice < 0) fmtChoice = 2;
                int retentionDays = FileUtil2.shareDays[fmtChoice];
                Toast.makeText(a4, TuneUtil.getStringOrFallback(a4, 2551), Toast.LENGTH_SHORT).show();
                // The toast is shown first; the share work runs on a separate thread named
                // share-link with the chosen retention.
                new Thread(new BackgroundTask3(a4, fmt, username, retentionDays, uuid), "share-link").start();
                return;
            case 5:
                // Finish an offline save, but only if this controller still holds the static slot.
                TuneController2 mt = TuneController2.instance;
                TuneController2 mine = (TuneController2) this.data;
                // When another controller holds the slot, nothing is saved and only the callback
                // runs.
                if (mt != mine) {
                    // Another controller has taken over the slot.
                    ((Runnable) this.callback).run();
                } else {
                    // A non-null result from respace is a message; it is shown and the save is
                    // abandoned, running extra only if it is set.
                    String collision = mine.respace((Activity) this.target);
                    if (collision != null) {
                        android.widget.Toast.makeText((Activity) this.target, collision, android.widget.Toast.LENGTH_LONG).show();
                        Runnable cb = (Runnable) this.extra;
                        if (cb != null) cb.run();
                    } else if (!((TuneController2) this.data).saveOffline((Activity) this.target)) {
                        Activity act = (Activity) this.target;
                        // Message 3416 is used when no pages failed and 3478 when failedPages has
                        // entries.
                        int msgId = ((OfflineResult) ((TuneController2) this.data).host).failedPages.isEmpty()
                            ? 3416 : 3478;
                        android.widget.Toast.makeText(act, TuneUtil.getStringOrFallback(act, msgId), android.widget.Toast.LENGTH_LONG).show();
                        Runnable cb = (Runnable) this.extra;
                        if (cb != null) cb.run();
                    } else {
                        // release() is called before the callback, so work started from the
                        // callback follows the release.
                        TuneController2.release();
                        ((Runnable) this.callback).run();
                    }
                }
                return;
            default:
                // Store the new table under the controller's lock, then hand it to the activity.
                TuneController tc = (TuneController) this.target;
                ExhaustDelayModel tt = (ExhaustDelayModel) this.data;
                // Table and timestamp are set together under tc.lock so another holder of that
                // lock sees both or neither; applyTable runs after the lock is released.
                synchronized (tc.lock) {
                    tt.delayTable = (double[][]) this.callback;
                    tt.lastUpdate  = System.currentTimeMillis();
                }
                TuneController.applyTable((VeAutoTuneActivity) this.extra, tt);
        }
    }

    /**
     * Stores each argument in the slot of the same name.
     */
    public DialogClickHandler(Activity activity, Object data, Object callback, Object extra, int mode) {
        this.mode     = mode;
        this.target   = activity;
        this.data     = data;
        this.callback = callback;
        this.extra    = extra;
    }
}
