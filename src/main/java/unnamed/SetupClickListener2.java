/*
 * Handles the buttons of several setup dialogs, choosing the action by the mode given at
 * construction. Mode 0 turns on editing for a key and may chain a follow-up question, mode 1
 * records the answer to that question, mode 2 drops a saved record, and any other mode shares the
 * key text or copies it to the clipboard. Flags are kept in the private "fw_user" preferences, and
 * modes 0 and 2 re-render the activity afterwards.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import cc.mibevo.dashforge.SetupActivity;

/**
 * Click handler shared by several setup dialogs; the mode selects the action.
 */
public final class SetupClickListener2 implements DialogInterface.OnClickListener {

  public final SetupActivity activity;
  public final String key;
  /**
   * This value selects the branch in onClick; any value other than 0, 1 or 2 takes the share path.
   */
  public final int mode;

  public SetupClickListener2(SetupActivity activity, String key, int mode) {
    this.activity = activity;
    this.key = key;
    this.mode = mode;
  }

  @Override
  public void onClick(DialogInterface d, int i) {
    switch (mode) {
      case 0: { // enable editing for key
        // The "enabled:" flag is saved before render, so the redrawn screen shows editing as on.
        activity.getSharedPreferences("fw_user", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled:".concat(key), true).apply();
        DiagnosticLog.log("SETUP", "editing enabled for ".concat(key));
        activity.render();
        AtomicHelper.showTuningDisclaimer(activity, activity.currentSetupKey());
        // Ask once per key whether the ini is shared, unless it was already answered.
        if (SyncUtil.isUserPrefixed(key)) {
          final SharedPreferences prefs =
              activity.getSharedPreferences("fw_user", Context.MODE_PRIVATE);
          // The question is skipped once the key's iniShared flag is set, and no dialog is shown
          // from an activity that is already closing.
          if (!prefs.getBoolean("iniShared:".concat(key), false) && !activity.isFinishing()) {
            final String keyRef = key;
            // The setup key is read when the question is built and is handed to the
            // positive-button handler.
            final String setupRef = activity.currentSetupKey();
            new AlertDialog.Builder(activity)
                .setTitle(TuneUtil.getStringOrFallback(activity, 2924))
                .setMessage(TuneUtil.getStringOrFallback(activity, 2925))
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 2926),
                    new DialogButtonListener(activity, keyRef, setupRef, 17))
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 2927),
                    new SetupClickListener2(activity, keyRef, 1))
                .show();
          }
        }
        break;
      }
      case 1: // record "no" answer for key
        SyncUtil.markIniShared(activity, key);
        break;
      case 2: // clear the saved record and refresh
        // The click is ignored while a runner is active. Otherwise the record is deleted, and the
        // cached device key, verification and problem are cleared so render shows no stale result.
        if (activity.runner == null) {
          VerifyRecords.deleteRecord(activity, key);
          activity.lastDeviceKey = null;
          activity.lastVerify = null;
          activity.problem = null;
          activity.render();
        }
        break;
      default: // share the key, or copy it to the clipboard
        {
          final String[] stepTitles = SetupActivity.STEP_TITLES;
          final String subject =
              TuneUtil.getStringOrFallback(activity, 2960);
          // When sharing cannot be started, the key is copied to the clipboard instead, and a
          // toast reports whether the copy succeeded.
          if (!AtomicHelper.shareText(activity, subject, key,
              TuneUtil.getStringOrFallback(activity, 2961))) {
            final boolean copied = AtomicHelper.copyToClipboard(activity, "ECU verification", key);
            activity.showToast(TuneUtil.getStringOrFallback(activity,
                copied ? 2962 : 2963));
          }
          break;
        }
    }
  }
}
