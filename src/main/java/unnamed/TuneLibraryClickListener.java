/*
 * Click handler for the tune library screen's buttons; `actionId` selects the behaviour. Ids 0–2
 * open viewer screens, and any id above 6 opens setup. Id 3 refreshes the tune list directly
 * unless the shared controller is stale, in which case it asks first. Id 4 prompts for a name for
 * a new tune, and ids 5 and 6 run import tasks only once the `TUNE_IMPORT` feature gate allows it.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.SettingsViewerActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.TableProbeActivity;
import cc.mibevo.dashforge.TableViewerActivity;
import cc.mibevo.dashforge.TuneLibraryActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TuneLibraryClickListener implements android.view.View.OnClickListener {
    public final int actionId;
    public final TuneLibraryActivity activity;

    public TuneLibraryClickListener(TuneLibraryActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.actionId) {
            case 0:
                this.activity.startActivity(new Intent(this.activity, TableViewerActivity.class));
                return;
            case 1:
                this.activity.startActivity(new Intent(this.activity, SettingsViewerActivity.class));
                return;
            case 2:
                this.activity.startActivity(new Intent(this.activity, TableProbeActivity.class));
                return;
            case 3:
                TuneLibraryActivity library = this.activity;
                int mode = TuneLibraryActivity.DEFAULT_MODE;
                TuneController2 controller = TuneController2.instance;
                // With no controller, or one that is not stale, it is released and the list
                // reloads at once. A stale one goes through a confirmation step that runs task 3.
                if (controller == null || !controller.stale) {
                    TuneController2.release();
                    library.refreshTuneList();
                    return;
                } else {
                    TuneLibraryActivity.confirmThenRun(library, new TuneLibraryTask(library, 3), null);
                    return;
                }
            case 4:
                TuneLibraryActivity owner = this.activity;
                int defaultMode = TuneLibraryActivity.DEFAULT_MODE;
                // Refuses with a long toast when no ECU connection exists; no dialog opens.
                if (!EcuConnection.isConnected()) {
                    Toast.makeText(owner, TuneUtil.getStringOrFallback(owner, 3388), Toast.LENGTH_LONG).show();
                    return;
                }
                EditText editText = new EditText(owner);
                // Input type 1 is plain text. The default name is "tune-" plus a timestamp
                // formatted in `Locale.US`, so its digits stay ASCII, and it is preselected for
                // overwriting.
                editText.setInputType(1);
                editText.setText("tune-" + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date()));
                editText.setSelectAllOnFocus(true);
                // The message is formatted with the number of active ids. The positive button
                // hands the edit field to handler 25, which reads the chosen name.
                new AlertDialog.Builder(owner).setTitle(TuneUtil.getStringOrFallback(owner, 3389)).setMessage(TuneUtil.formatText(owner, 3390, Integer.valueOf(TuneUtil.getActiveIds().length))).setView(editText).setPositiveButton(TuneUtil.getStringOrFallback(owner, 3391), new DialogClickListener2(25, owner, editText)).setNegativeButton(TuneUtil.getStringOrFallback(owner, 11), null).show();
                return;
            case 5:
                // Import tasks 28 and 29 receive this listener and run only through the feature
                // check.
                InstallIds.runWithFeature(this.activity, DashFeature.TUNE_IMPORT, new TaskRunner2(28, this));
                return;
            case 6:
                InstallIds.runWithFeature(this.activity, DashFeature.TUNE_IMPORT, new TaskRunner2(29, this));
                return;
            default:
                this.activity.startActivity(new Intent(this.activity, SetupActivity.class));
                return;
        }
    }
}
