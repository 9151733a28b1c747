package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.util.ArrayList;

/**
 * The two constructors fill the same fields with different types. The first suits accept, which
 * checks one setting read back during verification. The second suits onDataUpdated, which runs
 * after a page burn: there page is the page index, expected the held page code, and the two
 * runnables are the follow-ups for a burned and a still-held page.
 */
public final class PageWriteCallback implements DataUpdateListener, ByteConsumer {
    public final Object context;
    public final Activity activity;
    public final Object rowsOrOnBurned;
    public final int page;
    public final int expected;
    public final Object settingOrOnNotBurned;

    /**
     * page is a row index into the setting table, and expected is the value the setting must read
     * back.
     */
    public PageWriteCallback(ExportResult verificationContext, VeAutoTuneActivity activity, String[][] rows, int i, int e, TableSetting setting) {
        this.context = verificationContext;
        this.activity = activity;
        this.rowsOrOnBurned = rows;
        this.page = i;
        this.expected = e;
        this.settingOrOnNotBurned = setting;
    }

    @Override
    public void accept(byte[] dataFromPacket) {
        VeAutoTuneActivity veAutoTuneActivity;
        int index;
        TableSetting setting = (TableSetting) this.settingOrOnNotBurned;
        ExportResult context = (ExportResult) this.context;
        String[][] strArr = (String[][]) this.rowsOrOnBurned;
        veAutoTuneActivity = (VeAutoTuneActivity) this.activity;
        index = this.page;
        // Null data means the read failed. This reports the setting's name and verification stops
        // at this row.
        if (dataFromPacket == null) {
            String name = strArr[index][0];
            context.report(TuneUtil.formatText(veAutoTuneActivity, 3031, LapStorage.lookupTuneSetting(veAutoTuneActivity, name, name)), false, 0, "");

        } else {
            int value = this.expected;
            // A negative expected value turns the comparison off, so any value read back passes.
            if (value >= 0 && setting.readValue(dataFromPacket) != value) {

                String[] row = strArr[index];
                String v = LapStorage.lookupTuneSetting(veAutoTuneActivity, row[0], row[2]);
                context.report(TuneUtil.formatText(veAutoTuneActivity, 3049, strArr[index][2], v, setting.optionLabel(setting.readValue(dataFromPacket))), false, 0, "");
            } else {
                // On a match, verification moves on to the next row.
                TuneController.runQueries(veAutoTuneActivity, strArr, index + 1, context);
            }
        }
    }

    @Override // unnamed.DataUpdateListener
    public void onDataUpdated(ArrayList arrayList, ArrayList arrayList2, String str, boolean z) {
        // The message is shown only when z is false, and it is shown before the liveness check.
        if (!z) {
            Toast.makeText((Context) this.context, str, Toast.LENGTH_LONG).show();
        }
        boolean isAlive = RamHold.isActivityAlive(this.activity);
        int i = this.expected;
        // If the activity is gone, no runnable runs; the outcome is only logged.
        if (!isAlive) {
            Utils.logAppendTwo(new StringBuilder("page ").append(this.page), RamHold.currentHeldPage() != i ? " burned" : " not burned",
                    ": the screen that asked has closed, nothing opened", "PAGE");
            return;
        }
        // When the held page differs from expected, the page was burned: the burned follow-up runs
        // and the not-burned one does not.
        if (RamHold.currentHeldPage() != i) {
            ((Runnable) this.rowsOrOnBurned).run();
            return;
        }
        Runnable runnable = (Runnable) this.settingOrOnNotBurned;
        // The not-burned follow-up may be null, and then nothing runs.
        if (runnable != null) {
            runnable.run();
        }
    }

    public PageWriteCallback(Context context, Activity activity, int i, int i2, Runnable onBurned, Runnable onNotBurned) {
        this.context = context;
        this.activity = activity;
        this.page = i;
        this.expected = i2;
        this.rowsOrOnBurned = onBurned;
        this.settingOrOnNotBurned = onNotBurned;
    }
}
