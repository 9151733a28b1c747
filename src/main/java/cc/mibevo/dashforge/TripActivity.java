/*
 * Shows fuel economy and trip statistics for one of two trips held in the shared TripFuelTracker
 * returned by getInstance. updateDisplay reads the tracker's active trip and fills the large
 * summary line and the multi-line detail text, converting each quantity through UnitConverter
 * according to per-field metric preferences. onResume draws once, posts refreshTask after one
 * second and starts location updates into updateListener; onPause undoes both and saves the trips.
 * The trip buttons and the action row delegate clicks to ClickHandler2 and TripClickListener
 * instances keyed by small integers.
 */
package cc.mibevo.dashforge;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import unnamed.ForgeBaseActivity;
import unnamed.ClickHandler2;
import unnamed.PermissionHelper;
import unnamed.TuneUtil;
import unnamed.ThemeColors;
import unnamed.TripClickListener;
import unnamed.TripFuelTracker;
import unnamed.TaskRunner2;
import unnamed.LocationDispatcher;
import unnamed.UnitConverter;

public class TripActivity extends ForgeBaseActivity {
    public static final int DEFAULT_STATE = 0;
    public TripFuelTracker tripStore;
    public TextView summaryView;
    public TextView detailView;
    public Button firstTripButton;
    public Button secondTripButton;
    /**
     * Main-thread handler used to delay refreshTask; onPause removes any pending post from it.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final TaskRunner2 refreshTask = new TaskRunner2(25, this);
    public final LocationDispatcher updateListener = new LocationDispatcher(7, this);

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tripStore must be set before updateDisplay reads it in onResume.
        tripStore = TripFuelTracker.getInstance(this);

        ViewGroup content = createScrollContent();
        ThemeColors theme = ThemeColors.load(this);

        summaryView = new TextView(this);
        summaryView.setTextColor(theme.textDay);
        summaryView.setTextSize(52);
        summaryView.setTypeface(summaryView.getTypeface(), Typeface.BOLD);
        summaryView.setPadding(0, dp(8), 0, dp(4));
        content.addView(summaryView);

        detailView = new TextView(this);
        detailView.setTextColor(0xFFE8EAED);
        detailView.setTextSize(18);
        detailView.setLineSpacing(dp(6), 1);
        content.addView(detailView);

        LinearLayout selectorRow = new LinearLayout(this);
        selectorRow.setOrientation(LinearLayout.HORIZONTAL);
        selectorRow.setPadding(0, dp(12), 0, 0);

        // Trip indices 0 and 1 match tripStore.activeTrip and index the per-trip arrays read in
        // updateDisplay.
        firstTripButton = createTripButton(0, TuneUtil.getStringOrFallback(this, 2069));
        secondTripButton = createTripButton(1, TuneUtil.getStringOrFallback(this, 2070));
        selectorRow.addView(firstTripButton);
        selectorRow.addView(secondTripButton);
        content.addView(selectorRow);

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setPadding(0, dp(8), 0, 0);
        actionRow.addView(createActionButton(TuneUtil.getStringOrFallback(this, 2071), new TripClickListener(this, 0)));
        actionRow.addView(createActionButton(TuneUtil.getStringOrFallback(this, 2075), new TripClickListener(this, 1)));
        actionRow.addView(createActionButton(TuneUtil.getStringOrFallback(this, 2076), new TripClickListener(this, 2)));
        actionRow.addView(createActionButton(TuneUtil.getStringOrFallback(this, 2077), new TripClickListener(this, 3)));
        content.addView(actionRow);
    }

    /**
     * Width 0 with weight 1 splits the row evenly; which is handed to the click handler along with
     * this activity.
     */
    public final Button createTripButton(final int which, String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(new ClickHandler2(this, which, 3));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public final Button createActionButton(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    // Caption plus a decimal number field, both added to the layout.
    public final EditText addNumberField(LinearLayout layout, String label, String value) {
        TextView caption = new TextView(this);
        caption.setText(label);
        caption.setTextColor(0xFF9AA0A6);
        caption.setTextSize(13);
        caption.setPadding(0, dp(8), 0, 0);
        layout.addView(caption);
        EditText field = new EditText(this);
        // Numeric keyboard that allows a decimal point; the caller reads the value from the
        // returned field.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setText(value);
        layout.addView(field);
        return field;
    }

    @Override public final void onResume() {
        super.onResume();
        updateDisplay();
        // onPause removes this post, so the delayed task cannot run after the screen is paused.
        uiHandler.postDelayed(refreshTask, 1000L);
        PermissionHelper.startLocationUpdates(this, updateListener, 500L);
    }

    @Override public final void onPause() {
        uiHandler.removeCallbacks(refreshTask);
        PermissionHelper.stopLocationUpdates(this, updateListener);
        // Trips are saved on every pause, after the refresh post and the location updates have
        // been stopped.
        tripStore.saveTrips(false);
        super.onPause();
    }

    public final void updateDisplay() {
        int active = tripStore.activeTrip;
        // The active trip's button is fully opaque, and the other is dimmed to 45%.
        firstTripButton.setAlpha(active == 0 ? 1.0f : 0.45f);
        secondTripButton.setAlpha(active == 1 ? 1.0f : 0.45f);

        summaryView.setText(formatEconomy(tripStore.recentEconomy()));

        StringBuilder stats = new StringBuilder();
        stats.append(TuneUtil.formatText(this, 2078, formatEconomy(tripStore.tripMpg(active)))).append('\n');

        // Fuel is divided by 3785.41 and then multiplied by 3.78541, a net division by 1000 before
        // conversion: 7570.82 gives 2.0 and then 7.57.
        double gallons = tripStore.tripFuel[active] / 3785.41;
        boolean metricVolume = UnitConverter.isMetric(this, "trip.volume");
        stats.append(TuneUtil.formatText(this, 2079,
            String.format(Locale.US, "%.2f %s",
                UnitConverter.convertUnit(5, metricVolume, gallons * 3.78541),
                UnitConverter.unitLabel(5, metricVolume)))).append('\n');

        stats.append(TuneUtil.formatText(this, 2080, formatDistance(tripStore.tripDistance[active]))).append('\n');
        stats.append(TuneUtil.formatText(this, 2081, formatDistance(tripStore.estimatedRange()))).append('\n');

        // Elapsed milliseconds become h:mm with seconds dropped: 5,430,000 ms is 5430 s, which is
        // 1 hour and 30 minutes, printed as "1:30".
        long elapsedSec = tripStore.tripTime[active] / 1000L;
        long hours = elapsedSec / 3600L;
        long minutes = elapsedSec / 60L % 60L;
        stats.append(TuneUtil.formatText(this, 2082,
            String.format(Locale.US, "%d:%02d", hours, minutes)));

        // Only one warning is appended, and a no-flow time newer than the last flow time takes
        // precedence over missing fuel data.
        if (tripStore.lastNoFlowTime > tripStore.lastFlowTime) {
            stats.append("\n\n").append(TuneUtil.getStringOrFallback(this, 2083));
        } else if (!tripStore.hasFuelData) {
            stats.append("\n\n").append(TuneUtil.getStringOrFallback(this, 2084));
        }
        detailView.setText(stats.toString());
    }

    /**
     * NaN prints "--"; otherwise miles times 1.609344 is passed to unit type 3 and printed with
     * one decimal.
     */
    public final String formatDistance(double miles) {
        if (Double.isNaN(miles)) return "--";
        boolean metric = UnitConverter.isMetric(this, "trip.distance");
        return String.format(Locale.US, "%.1f %s",
                UnitConverter.convertUnit(3, metric, miles * 1.609344),
                UnitConverter.unitLabel(3, metric));
    }

    /**
     * NaN, zero, negative values and values up to 0.01 print a dash with the unit label instead of
     * a number.
     */
    public final String formatEconomy(double mpg) {
        boolean metric = UnitConverter.isMetric(this, "trip.economy");
        if (Double.isNaN(mpg) || mpg <= 0.01) return "-- " + UnitConverter.unitLabel(4, metric);
        return String.format(Locale.US, "%.1f %s",
                UnitConverter.convertUnit(4, metric, mpg),
                UnitConverter.unitLabel(4, metric));
    }

    /**
     * Whole values print without decimals and others with two: 3.0 gives "3", and 2.5 gives
     * "2.50".
     */
    public static String formatNumber(double value) {
        if (value == Math.floor(value)) return String.format(Locale.US, "%.0f", value);
        return String.format(Locale.US, "%.2f", value);
    }
}
