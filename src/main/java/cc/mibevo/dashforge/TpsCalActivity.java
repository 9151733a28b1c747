package cc.mibevo.dashforge;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import unnamed.TaskRunner2;
import unnamed.ChannelRegistry;
import unnamed.DataChannel;
import unnamed.DispatchClickListener;
import unnamed.EcuConnection;
import unnamed.ForgeBaseActivity;
import unnamed.PeriodicTask;
import unnamed.TableSetting;
import unnamed.TpsCalCallback;
import unnamed.TpsCalClickListener;
import unnamed.TpsCalListener;
import unnamed.TuneMode;
import unnamed.TuneUtil;

/**
 * Setup → TPS calibration. Shows the throttle sensor's live ADC count beside the stored closed
 * (tpsMin) and wide-open (tpsMax) counts; each button stores the live count as one of them, read
 * back to check it, and the last one saves both to the ECU.
 */
public class TpsCalActivity extends ForgeBaseActivity {

    public static final int ZERO_VALUE = 0;

    public TableSetting tpsMinSetting;
    public TableSetting tpsMaxSetting;
    /** The raw ADC channel; null when the firmware's channel list has none. */
    public DataChannel tpsAdcChannel;
    /** Stored counts as read from the ECU, -1 until read. */
    public int lowerLimit = -1;
    public int upperLimit = -1;
    /** Live ADC count, -1 without a reading, and the throttle position in percent. */
    public int currentTps = -1;
    public double currentTpsPercent = Double.NaN;
    public TextView readingView;
    public TextView statusText;
    public TextView resultView;
    public final PeriodicTask refreshTimer = new PeriodicTask(250L, 1000L, new TpsCalListener(this));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tpsMinSetting = TableSetting.forSetting(this, "tpsMin");
        tpsMaxSetting = TableSetting.forSetting(this, "tpsMax");
        if (tpsMinSetting == null || tpsMaxSetting == null) {
            Toast.makeText(this, TuneUtil.getStringOrFallback(this, 2251), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        tpsMinSetting.mode = TuneMode.CALIBRATION;
        tpsMaxSetting.mode = TuneMode.CALIBRATION;
        tpsAdcChannel = (DataChannel) ChannelRegistry.getChannelMap(this, TuneUtil.getSignatureFromPrefs(this)).get("tpsADC");

        LinearLayout layout = createScrollContent();
        addNote(layout, TuneUtil.getStringOrFallback(this, 1176));
        readingView = addTitleView(layout);
        statusText = addText(layout, "", 14.0f, -6643546);
        addFullButton(layout, TuneUtil.getStringOrFallback(this, 1181)).setOnClickListener(new TpsCalClickListener(this, 0));
        addFullButton(layout, TuneUtil.getStringOrFallback(this, 1182)).setOnClickListener(new TpsCalClickListener(this, 1));
        addFullButton(layout, TuneUtil.getStringOrFallback(this, 1200)).setOnClickListener(new TpsCalClickListener(this, 2));
        resultView = addText(layout, "", 14.0f, -6643546);
        refreshDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tpsMinSetting == null) {
            return;
        }
        refreshTimer.start();
        // Reads the stored counts again, as another screen may have changed them.
        PeriodicTask.handler.post(new TaskRunner2(19, this));
    }

    @Override
    public void onPause() {
        refreshTimer.stop();
        super.onPause();
    }

    public final void showMessage(String message) {
        showToast(message);
    }

    public final void refreshDisplay() {
        if (readingView == null) {
            return;
        }
        if (!EcuConnection.isConnected()) {
            readingView.setText(TuneUtil.getStringOrFallback(this, 1184));
        } else if (currentTps < 0) {
            readingView.setText(TuneUtil.getStringOrFallback(this, 1177));
        } else {
            readingView.setText(TuneUtil.formatText(this, 1178, Integer.valueOf(currentTps),
                    Double.isNaN(currentTpsPercent) ? "?" : String.format(Locale.US, "%.1f", currentTpsPercent)));
        }
        readingView.setTextColor(EcuConnection.isConnected() && currentTps >= 0 ? -11218815 : -6643546);
        statusText.setText(TuneUtil.formatText(this, 1179, lowerLimit < 0 ? "?" : String.valueOf(lowerLimit),
                upperLimit < 0 ? "?" : String.valueOf(upperLimit)));
    }

    /** Asks before storing the live count as {@code setting}; {@code label} names the position. */
    public static void applyCalibration(TpsCalActivity activity, TableSetting setting, String label, boolean wideOpen) {
        if (!EcuConnection.isConnected()) {
            activity.showMessage(TuneUtil.getStringOrFallback(activity, 1184));
            return;
        }
        int value = activity.currentTps;
        if (value < 0) {
            activity.showMessage(TuneUtil.getStringOrFallback(activity, 1185));
            return;
        }
        new AlertDialog.Builder(activity).setTitle(label)
                .setMessage(TuneUtil.formatText(activity, 1186, label, Integer.valueOf(value)))
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 1187), new DispatchClickListener(activity, setting, value, label))
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null).show();
    }

    /**
     * Writes {@code value} into the setting; the read-back is checked by TpsCalCallback, which for
     * wide open also shows the span above the closed count.
     */
    public final void applyValue(TableSetting setting, int value, String label) {
        resultView.setTextColor(-6643546);
        resultView.setText(TuneUtil.formatText(this, 1188, label));
        setting.writeCellAsync(this, 0, setting.setting.toBytes(value),
                new TpsCalCallback(this, this, setting, value, setting == tpsMaxSetting, lowerLimit, label));
    }
}
