/*
 * Dispatches setup-screen button actions on SetupActivity by mode. Mode 0 stores a pending ini
 * file under the entry name, queues a background task, then reloads tune files or re-renders. Mode
 * 1 shows an error dialog, mode 2 asks for confirmation unless a run is active, mode 3 shows a
 * settings dump, and any other mode starts a run.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import cc.mibevo.dashforge.SetupActivity;

import java.util.Map;

public final class SetupActionListener implements View.OnClickListener {
    public final int mode;
    public final SetupActivity activity;
    public final String entryName;

    public SetupActionListener(SetupActivity activity, String entryName, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entryName = entryName;
    }

    @Override
    public final void onClick(View v) {
        int mode = this.mode;
        String entryName = this.entryName;
        SetupActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // The pending ini name and bytes are cleared before use, so a repeated click finds
                // null bytes and returns without doing anything.
                byte[] iniBytes = activity.iniBytes;
                activity.iniName = null;
                activity.iniBytes = null;
                if (iniBytes != null) {
                    Map<String, String> contents = activity.settingsByName;
                    // The whole byte array is stored as text through ByteText.latin1String under
                    // entryName, replacing any earlier entry of that name.
                    contents.put(entryName, ByteText.latin1String(iniBytes.length, iniBytes));
                    // The setup key is computed before the task is queued, so the task gets the
                    // key as it stands at click time.
                    String sigKey = activity.currentSetupKey();
                    activity.worker.execute(new ActionTask2(activity, sigKey, entryName, iniBytes, 10));
                    // When tune bytes are already loaded, they are fed back through loadTuneFiles
                    // with the new settings in place; otherwise only the screen is redrawn.
                    if (activity.tuneBytes != null) {
                        activity.loadTuneFiles(new ByteEntrySource(activity.tuneSource, activity.tuneBytes, 1));
                        break;
                    } else {
                        activity.render();
                        return;
                    }
                } else {
                    return;
                }
            }
            case 1: {
                SetupActivity.showErrorDialog(activity, entryName);
                break;
            }
            case 2: {
                // The confirmation dialog appears only when no run is in progress; a click during
                // a run does nothing.
                if (activity.runner == null) {
                    new AlertDialog.Builder(activity)
                            .setTitle(TuneUtil.getStringOrFallback(activity, 2954))
                            .setMessage(TuneUtil.formatText(activity, 2955, entryName))
                            .setPositiveButton(TuneUtil.getStringOrFallback(activity, 2956), new SetupClickListener2(activity, entryName, 2))
                            .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                            .show();
                    break;
                }
                break;
            }
            case 3: {
                SetupActivity.showSettingsDump(activity, entryName);
                break;
            }
            default: {
                String[] stepTitles = SetupActivity.STEP_TITLES;
                activity.startRun(entryName, false);
                break;
            }
        }
    }
}
