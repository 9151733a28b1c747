/*
 * Handles clicks from several dialogs with one listener, switching on an action code fixed at
 * construction. The action code decides which Activity subclass host is cast to and what payload
 * and extra hold: buttons, text fields, a page list, a definition id or a database holder. Codes 0
 * to 3 each have a case, and any other code runs the trip fuel dialog. A mismatched host or
 * payload for a code fails with a ClassCastException on click.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.LapCompareActivity;
import cc.mibevo.dashforge.NavActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.TripActivity;

import java.util.ArrayList;
import java.util.Set;

public final class DialogClickHandler4 implements DialogInterface.OnClickListener {
    public final Activity host;
    public final boolean flag;
    public final Object payload;
    public final int action;
    public final Object extra;

    /**
     * General form: payload and extra may be any objects that the chosen action expects.
     */
    public DialogClickHandler4( ForgeBaseActivity host, boolean flag, Object payload, Object extra, int action)   {
        this.action = action;
        this.host = host;
        this.flag = flag;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Form for dialogs with two text fields; the first field becomes payload and the second
     * becomes extra.
     */
    public DialogClickHandler4( Activity activity, EditText input, boolean flag, EditText secondInput, int action)   {
        this.action = action;
        this.host = activity;
        this.payload = input;
        this.flag = flag;
        this.extra = secondInput;
    }

    @Override
    public final void onClick( final DialogInterface d, final int i) {
        double pg = Double.NaN;
        final boolean flag = this.flag;
        final Object m = this.extra;
        final Object op = this.payload;
        final Activity ma = this.host;
        switch (this.action) {
            default: {
                final TripActivity tripActivity = (TripActivity) ma;
                final EditText editText = (EditText) op;
                int DEFAULT_STATE = TripActivity.DEFAULT_STATE;
                try {
                    // If the text does not parse, pg stays NaN and the stored tank size is left
                    // unchanged.
                    pg = Double.parseDouble(editText.getText().toString().trim());
                } catch (Throwable s19) {
                }
                if (!Double.isNaN(pg)) {
                    // The value goes through unit conversion 5 (flag passed through) and is
                    // multiplied by 0.2641721, the litres-to-US-gallons factor.
                    tripActivity.tripStore.tankGallons = UnitConverter.convertBack(5, flag, pg) * 0.2641721;
                }
                final TripFuelTracker store = tripActivity.tripStore;
                final EditText editText2 = (EditText) m;
                double n3 = store.densityFactor;
                try {
                    n3 = Double.parseDouble(editText2.getText().toString().trim());
                } catch (Throwable s20) {
                }
                // Unparsable text keeps the current factor instead of overwriting it.
                store.densityFactor = n3;
                tripActivity.tripStore.saveFuelState();
                final TripFuelTracker store2 = tripActivity.tripStore;
                final SharedPreferences defaultPrefs = store2.defaultPrefs;
                // The store reloads both values from its preferences after saving, so the display
                // shows what was persisted, with defaults of 0 gallons and factor 1.
                store2.tankGallons = TripFuelTracker.readDouble(defaultPrefs, "fuelTankGal",  0.0);
                store2.densityFactor = TripFuelTracker.readDouble(defaultPrefs, "fuelCal",  1.0);
                // A zero or negative factor falls back to 1.
                if (store2.densityFactor <= 0.0) {
                    store2.densityFactor = 1.0;
                }
                tripActivity.updateDisplay();
                return;
            }
            case 3:
                final SetupActivity setupActivity2 = (SetupActivity) ma;
                final TextView addLine = setupActivity2.addLine(-6643546, TuneUtil.getStringOrFallback(setupActivity2, 3001));
                // mh runs as the completion step, either at once for an empty list or after
                // burnPages reports back through MultiCallback3.
                final TaskRunner2 mh = new TaskRunner2(14, this);
                final ArrayList list = (ArrayList) op;
                if (list.isEmpty()) {
                    mh.run();
                } else {
                    // Pages are written in SAFETY mode to the database held by extra, with
                    // progress shown on the line just added.
                    BurnHelper.burnPages(setupActivity2, ((LabeledValue) m).database, list, addLine, TuneMode.SAFETY, new MultiCallback3(1, this, mh));
                }
                return;
            case 2:
                final String s21 = (String) op;
                final SetupActivity setupActivity = (SetupActivity) ma;
                // The tap is ignored while a runner is active.
                if (setupActivity.runner == null) {
                    if (flag) {
                        // With flag set, the override for this id is turned off; otherwise the
                        // user's bundle named by extra is removed.
                        SyncUtil.setOverride(setupActivity, s21, false);
                    } else {
                        SyncUtil.removeUserBundle(setupActivity, (String) m);
                    }

                    setupActivity.logEvent("tap: " + (flag ? "Use built-in" : "Remove my definition"));
                    // Clears the stored picks for this id: "ini", "own" and every key starting
                    // with "inc:".
                    ByteText.deletePick(ma, s21, "ini");
                    ByteText.deletePick(ma, s21, "own");
                    for (final String s22 : (Set<String>) ByteText.loadPicks(ma, s21).keySet()) {
                        if (s22.startsWith("inc:")) {
                            ByteText.deletePick(ma, s21, s22);
                        }
                    }

                    // Setup state is cleared before relinking and reconnecting, so
                    // render starts without the old device, key or problem.
                    setupActivity.ownIni = false;
                    setupActivity.lastDeviceKey = null;
                    setupActivity.loadedSetupKey = null;
                    setupActivity.problem = null;
                    setupActivity.selectedStep = -1;
                    DiagnosticLog.log("SETUP", (flag ? "back to the built-in definition" : "removed the user definition") + " — relinking");
                    TuneUtils.relink();
                    // Resets the connect timer so render measures the new connection attempt from
                    // now.
                    setupActivity.connectStartedAt = SystemClock.elapsedRealtime();
                    setupActivity.render();
                }
                return;
            case 1:
                final NavActivity navActivity = (NavActivity) ma;
                // The trimmed first field is saved as the key preference, and an empty result is
                // stored as "".
                final String trim = ((EditText) op).getText().toString().trim();
                DashPrefs.migrateLegacyPrefs(navActivity).edit().putString("googleKey", (trim == null) ? "" :trim).apply();
                // With no key and no head-unit preference, the temperature is cleared and the info
                // panel redrawn.
                if (DashPrefs.getGoogleKey(navActivity).isEmpty() && !FileUtil2.isHeadUnitPreferred(navActivity)) {
                    navActivity.temperature = Double.NaN;
                    navActivity.updateInfoPanel();
                }
                if (navActivity.attributionText != null) {
                    navActivity.attributionText.setText(navActivity.buildAttribution());
                }
                // Zeroing tempTime and tempLat clears the cached reading's time and position.
                navActivity.tempTime = 0;
                navActivity.tempLat = Double.NaN;
                // Only when flag is set is the second field saved and the map style reloaded.
                if (flag) {
                    final String s23 = ((EditText) m).getText().toString();
                    DashPrefs.migrateLegacyPrefs(navActivity).edit().putString("geoapifyKey", (s23 == null) ? "" : s23.trim()).apply();
                    navActivity.reloadStyle();
                }
                Toast.makeText(navActivity, TuneUtil.getStringOrFallback(navActivity, 761), Toast.LENGTH_SHORT).show();
                return;
            case 0:
                final LapCompareActivity lapCompareActivity = (LapCompareActivity) ma;
                // i is the clicked list position, used directly as an index into sessions.
                final SampleBuffer lap = (SampleBuffer) lapCompareActivity.sessions.get(i);
                if (flag) {
                    lapCompareActivity.lapA = lap;
                } else {
                    lapCompareActivity.lapB = lap;
                }
                final Button firstButton = (Button) op;
                final Button secondButton = (Button) m;
                final int[] palette = LapCompareActivity.colors;
                // Both buttons are refreshed, since either lap may have changed.
                lapCompareActivity.updateLabels(firstButton, secondButton);
                return;
        }
    }

}
