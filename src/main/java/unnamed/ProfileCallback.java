package unnamed;

import cc.mibevo.dashforge.CrankActivity;
import cc.mibevo.dashforge.GearCalActivity;

import java.util.HashMap;

/**
 * Reads the gear or VSS settings of the gear calibration screen in one block once the user has
 * allowed it, and fills the screen's readout from them: the detection method, wheel and final
 * drive, VSS input, and the six gear ratios (or, for VSS, the mode, pulses per km and the six
 * VSS ratios). state goes to 1 while reading, 2 when done and 3 when the read failed.
 * For the crank screen it is the end of a curve read: the rows and the editor are shown again
 * and onDone runs; min, step and max are the slider range the read followed.
 */
public final class ProfileCallback implements Runnable, ByteConsumer {
    public final GearCalActivity activity;
    /** Settings by name, all on one page; null for a name the definition lacks. */
    public final HashMap settings;
    public final int page;
    public final int start;
    public final int end;

    public final CrankActivity crank;
    public final int step;
    public final Runnable onDone;

    public ProfileCallback(GearCalActivity activity, HashMap settings, int page, int start, int end) {
        this.activity = activity;
        this.settings = settings;
        this.page = page;
        this.start = start;
        this.end = end;
        this.crank = null;
        this.step = 0;
        this.onDone = null;
    }

    public ProfileCallback(CrankActivity crank, int min, int step, int max, Runnable onDone) {
        this.activity = null;
        this.settings = null;
        this.page = -1;
        this.start = min;
        this.end = max;
        this.crank = crank;
        this.step = step;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        if (crank != null) {
            crank.statusText.setText("");
            CrankActivity.refresh(crank);
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        activity.state = 1;
        activity.updateReadout();
        MemoryBlockReader.readBlock(page, start, end - start, new ByteDelegate(this, 1));
    }

    @Override
    public void accept(byte[] bytes) {
        GearCalActivity a = activity;
        if (bytes == null) {
            a.state = 3;
            a.updateReadout();
            return;
        }
        if (a.sourceMode == 1) {
            a.gearMatchState = GearCalActivity.readIntParam(setting("gear_method"), bytes, start);
            a.rpmLabel = label("gear_method", a.gearMatchState);
            a.detectedGear = Math.max(0, GearCalActivity.readIntParam(setting("gear_no"), bytes, start));
            a.vssDistance = GearCalActivity.readDoubleParam(setting("wheeldia1"), bytes, start, Double.NaN);
            a.vssSpeed = GearCalActivity.readDoubleParam(setting("fdratio1"), bytes, start, Double.NaN);
            a.vssPulses = GearCalActivity.readIntParam(setting("vss_opt0_1"), bytes, start);
            a.distanceLabel = label("vss_opt0_1", a.vssPulses);
            for (int gear = 1; gear <= 6; gear++) {
                a.gearRatios[gear] = GearCalActivity.readDoubleParam(setting("gear" + gear + "ratio"), bytes, start, 0.0d);
            }
        } else {
            a.sampleCount = GearCalActivity.readIntParam(setting("vssMode"), bytes, start);
            a.vssLabel = label("vssMode", a.sampleCount);
            a.samplesSeen = Math.max(0, GearCalActivity.readIntParam(setting("vssPulsesPerKm"), bytes, start));
            for (int gear = 1; gear <= 6; gear++) {
                a.gearRatios[gear] = GearCalActivity.readDoubleParam(setting("vssRatio" + gear), bytes, start, 0.0d);
            }
        }
        a.state = 2;
        a.updateReadout();
    }

    private TableSetting setting(String name) {
        return (TableSetting) settings.get(name);
    }

    /** The option label of a bits setting's value, or "?" when it can't be told. */
    private String label(String name, int value) {
        TableSetting s = setting(name);
        return s == null || value < 0 ? "?" : s.optionLabel(value);
    }
}
