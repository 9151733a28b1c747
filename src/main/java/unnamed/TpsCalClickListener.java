/*
 * Click handler for the TPS calibration screen, with kind selecting the button. Kind 0 calls
 * applyCalibration for the minimum setting with flag false, and kind 1 for the maximum setting
 * with flag true. Any other kind checks the connection and the limits, then shows a confirm dialog
 * that carries a BackgroundTask2 for the pages of both settings.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import cc.mibevo.dashforge.TpsCalActivity;

import java.util.ArrayList;

public final class TpsCalClickListener implements View.OnClickListener {
    public final int kind;
    public final TpsCalActivity activity;

    public TpsCalClickListener(TpsCalActivity tpsCalActivity, int i) {
        this.kind = i;
        this.activity = tpsCalActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        TpsCalActivity tpsCalActivity = this.activity;
        switch (i) {
            case 0:
                TpsCalActivity.applyCalibration(tpsCalActivity, tpsCalActivity.tpsMinSetting, TuneUtil.getStringOrFallback(tpsCalActivity, 1181), false);
                return;
            default:
                // Kinds other than 0 and 1 need a connected ECU, checked first; without one, a
                // message is shown and nothing else happens.
                if (i != 1) {
                    int zeroValue = TpsCalActivity.ZERO_VALUE;
                    if (!EcuConnection.isConnected()) {
                        tpsCalActivity.showMessage(TuneUtil.getStringOrFallback(tpsCalActivity, 1184));
                        return;
                    }
                    int lowerLimit = tpsCalActivity.lowerLimit;
                    // The order check runs only when both limits are set, meaning non-negative:
                    // the upper must be strictly above the lower. For example, 120 and 120 is
                    // rejected, while -1 for either limit skips the check.
                    if (lowerLimit >= 0) {
                        int upperLimit = tpsCalActivity.upperLimit;
                        if (upperLimit >= 0 && upperLimit <= lowerLimit) {
                            tpsCalActivity.showMessage(TuneUtil.getStringOrFallback(tpsCalActivity, 1199));
                            return;
                        }
                    }
                    TableSetting tableSetting = tpsCalActivity.tpsMinSetting;
                    EcuConfig ecuConfig = tableSetting.table;
                    // Gathers the page numbers of both the min and max settings; the table taken
                    // from the min setting is the one passed on.
                    ArrayList pages = BurnHelper.pageNumbersOf(tableSetting, tpsCalActivity.tpsMaxSetting);
                    TextView resultView = tpsCalActivity.resultView;
                    String title = TuneUtil.getStringOrFallback(tpsCalActivity, 1200);
                    String message = TuneUtil.getStringOrFallback(tpsCalActivity, 1201);
                    // The task is handed to the confirm dialog and not started here.
                    BurnHelper.showConfirmDialog(tpsCalActivity, title, message, new BackgroundTask2(tpsCalActivity, ecuConfig, pages, resultView, TuneMode.CALIBRATION, 6));
                    return;
                }
                TpsCalActivity.applyCalibration(tpsCalActivity, tpsCalActivity.tpsMaxSetting, TuneUtil.getStringOrFallback(tpsCalActivity, 1182), true);
                return;
        }
    }
}
