/*
 * Runs one of three Auto-Tune confirmations on a dialog click: code 0 applies the tune for key,
 * code 1 prunes stored switch entries that do not match the current car, and any other code
 * applies the tune and then reloads settings.
 */
package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * OnClickListener for the various confirm dialogs on Auto-Tune. The integer code
 * selects which action runs.
 */
public final class TuneDialogClickListener implements DialogInterface.OnClickListener {
    public final VeAutoTuneActivity activity;
    public final String key;
    public final int action;

    public TuneDialogClickListener(VeAutoTuneActivity activity, String key, int action) {
        this.action = action;
        this.activity = activity;
        this.key = key;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                TuneController.apply(activity, key);
                break;
            case 1:
                // Pruning is skipped when key or Flags.current() is null, but the buttons are
                // still rebuilt.
                if (key != null && Flags.current() != null) {
                    JSONObject state = LapStorage.loadSwitchJson(activity, key);
                    // Ids are collected first and removed after the loop, so the JSON object is
                    // not changed while its keys iterator is in use.
                    ArrayList<String> drop = new ArrayList<>();
                    Iterator<String> it = state.keys();
                    while (it.hasNext()) {
                        String id = it.next();
                        if (!LapStorage.switchMatchesCar(state.optJSONObject(id))) drop.add(id);
                    }
                    for (String id : drop) state.remove(id);
                    LapStorage.saveSwitchState(activity, key, state);
                }
                activity.rebuildTuneButtons();
                break;
            default:
                TuneController.apply(activity, key);
                activity.loadSettings(null);
                break;
        }
    }
}
