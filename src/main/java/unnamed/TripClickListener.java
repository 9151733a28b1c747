/*
 * Each click builds a fresh vertical layout, fills it with number fields for the chosen action,
 * and shows either a confirmation or a dialog whose OK button gets those fields and the
 * volume-unit choice. Cancel only closes the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cc.mibevo.dashforge.TripActivity;

import java.util.Locale;

/**
 * The trip screen's action row. Action 0 resets the selected trip after a confirmation; 1 records
 * a fill-up from the amount put in; 2 sets the fuel left from a tank percentage; any other value
 * edits the tank size and the fuel density factor.
 */
public final class TripClickListener implements View.OnClickListener {
    public final TripActivity activity;
    public final int action;

    public TripClickListener(TripActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        TripActivity a = activity;
        // Read once per click and handed to the OK listener, so the value typed is read in the
        // same unit the field was labelled with.
        boolean metricVolume = UnitConverter.isMetric(a, "trip.volume");
        // A new layout is needed on every click because an Android view can have only one parent,
        // and a second dialog cannot take a layout that is already attached.
        LinearLayout layout = new LinearLayout(a);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(a.dp(20), a.dp(4), a.dp(20), 0);
        switch (action) {
            case 0:
                // Nothing is reset until the user accepts; TaskRunner2 kind 26 gets this listener
                // and runs on confirmation.
                a.showConfirmWithCancel(TuneUtil.getStringOrFallback(a, 2072),
                        TuneUtil.getStringOrFallback(a, 2073),
                        TuneUtil.getStringOrFallback(a, 2074), new TaskRunner2(26, this));
                return;
            case 1: {
                // The amount is entered in the shown volume unit; litres are converted on save.
                EditText amount = a.addNumberField(layout, TuneUtil.getStringOrFallback(a, 2086), "");
                new AlertDialog.Builder(a)
                        .setTitle(TuneUtil.getStringOrFallback(a, 2085))
                        .setView(layout)
                        .setPositiveButton(TuneUtil.getStringOrFallback(a, 10),
                                new ActionDialogListener(a, amount, metricVolume, 2))
                        .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null)
                        .show();
                return;
            }
            case 2: {
                // The percentage field starts empty, so no old value is offered.
                EditText percent = a.addNumberField(layout, TuneUtil.getStringOrFallback(a, 2092), "");
                new AlertDialog.Builder(a)
                        .setTitle(TuneUtil.getStringOrFallback(a, 2091))
                        .setView(layout)
                        .setPositiveButton(TuneUtil.getStringOrFallback(a, 10),
                                new DialogClickListener2(23, a, percent))
                        .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null)
                        .show();
                return;
            }
            default: {
                TripFuelTracker store = a.tripStore;
                // Tank size is kept in US gallons and shown in the chosen volume unit.
                double tank = UnitConverter.convertUnit(5, metricVolume, store.tankGallons * 3.78541);
                EditText tankField = a.addNumberField(layout, TuneUtil.formatText(a, 2094,
                        UnitConverter.unitLabel(5, metricVolume)),
                        store.tankGallons > 0 ? String.format(Locale.US, "%.1f", tank) : "");
                EditText densityField = a.addNumberField(layout, TuneUtil.getStringOrFallback(a, 2095),
                        String.format(Locale.US, "%.3f", store.densityFactor));
                new AlertDialog.Builder(a)
                        .setTitle(TuneUtil.getStringOrFallback(a, 2093))
                        .setView(layout)
                        .setPositiveButton(TuneUtil.getStringOrFallback(a, 10),
                                new DialogClickHandler4(a, tankField, metricVolume, densityField, 4))
                        .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null)
                        .show();
            }
        }
    }
}
