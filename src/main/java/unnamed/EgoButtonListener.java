/*
 * Handles two buttons on the EgoActivity screen, chosen by mode, and both need an ECU connection
 * first. Mode 0 switches the algorithm setting between the activity's noCorrectionIndex and a
 * previous choice. That choice is saved as "egoPrevAlgo" before switching away and restored on the
 * next press. When no usable stored choice exists, a dialog lists the selectable options instead.
 * Any other mode shows a confirmation dialog that runs a BackgroundTask2 over the setting's table,
 * its page numbers and the status label.
 */
package unnamed;

import android.content.Context;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import cc.mibevo.dashforge.EgoActivity;

import java.util.ArrayList;

public final class EgoButtonListener implements View.OnClickListener {

    public final int mode;
    public final EgoActivity activity;

    public EgoButtonListener(EgoActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                EgoActivity a = activity;
                // With no connection or no current selection, only a toast is shown.
                if (!EcuConnection.isConnected() || a.selectedIndex < 0)
                    { a.showToast(TuneUtil.getStringOrFallback(a, 3115)); return; }
                if (a.selectedIndex == a.noCorrectionIndex) {
                    // Already on the target algorithm — switch back to the remembered one.
                    int prev = a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("egoPrevAlgo", -1);
                    // The stored index is used only while it is non-negative and still selectable;
                    // otherwise the user picks one from a list.
                    if (prev >= 0 && a.isSelectable(prev)) {
                        a.loadStatus(prev);
                        return;
                    }
                    // No / unsupported remembered algo → ask which to restore.
                    ArrayList<Integer> restore = new ArrayList<Integer>();
                    ArrayList<String> restoreLabels = new ArrayList<String>();
                    // restore holds the indices in the same order as restoreLabels, so the dialog
                    // listener can map a tapped row back to an algorithm index. Null enum labels
                    // give an empty list and the toast below.
                    for (int i = 0; a.algorithmSetting.setting.enumLabels != null && i < a.algorithmSetting.setting.enumLabels.length; i++) {
                        if (a.isSelectable(i)) {
                            restore.add(i);
                            restoreLabels.add(a.algorithmSetting.optionLabel(i));
                        }
                    }
                    if (restore.isEmpty()) {
                        a.showToast(TuneUtil.getStringOrFallback(a, 3360));
                        return;
                    }
                    new AlertDialog.Builder(a)
                        .setTitle(TuneUtil.getStringOrFallback(a, 3361))
                        .setItems(restoreLabels.toArray(new String[0]), new DialogClickListener2(9, a, restore))
                        .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null)
                        .show();
                    return;
                }
                // selectedIndex is already non-negative here, so this check catches a negative
                // noCorrectionIndex and reports it instead of switching.
                if (a.selectedIndex < 0 || a.noCorrectionIndex < 0) {
                    a.showToast(TuneUtil.getStringOrFallback(a, 3359));
                    return;
                }
                // Remember the algo to restore later, then switch to the target algorithm.
                a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit()
                    .putInt("egoPrevAlgo", a.selectedIndex).apply();
                // The current index is saved before loading, so the next press, made while on the
                // target, can return to it.
                a.loadStatus(a.noCorrectionIndex);
                return;
            }
            default: {
                EgoActivity a2 = activity;
                if (!EcuConnection.isConnected()) { a2.showToast(TuneUtil.getStringOrFallback(a2, 3115)); return; }
                TableSetting space = a2.algorithmSetting;
                EcuConfig layout = space.table;
                // Pages and layout are taken at click time and handed to the task that the
                // confirmation dialog runs.
                ArrayList<Integer> pages = BurnHelper.pageNumbersOf(space);
                TextView status = a2.statusLabel;
                    BurnHelper.showConfirmDialog(a2,
                        TuneUtil.getStringOrFallback(a2, 3369),
                        TuneUtil.getStringOrFallback(a2, 3370),
                        new BackgroundTask2(a2, layout, pages, status, TuneMode.TUNE, 6));
                return;
            }
        }
    }
}
