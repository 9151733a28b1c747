/*
 * Feeds ECU responses and live data into a CrankActivity. The mode given at construction decides
 * what accept does: mode 0 loads the cranking pulse width and its slider position, and any other
 * mode decodes ten coolant axis bins, then queues a CrankingSettingsHolder request carrying two
 * CrankTableCallbacks. onData refreshes the live coolant and rpm line and, while followLive is on,
 * highlights and selects the bin nearest the live coolant. onEnd resets rpm to NaN.
 */
package unnamed;

import android.widget.TextView;

import cc.mibevo.dashforge.CrankActivity;

public final class CrankDataListener implements ByteConsumer, DataCallback2 {
    public final CrankActivity activity;
    public final int mode;

    public CrankDataListener(CrankActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void accept(byte[] response) {
        // Only 0 takes the pulse width branch; every other mode value falls through to the coolant
        // table branch.
        switch (mode) {
            case 0:
                CrankActivity activity = this.activity;
                // A null response means the read failed, so only the status text changes and the
                // stored values stay as they were.
                if (response == null) {
                    activity.pulseStatus.setText(TuneUtil.getStringOrFallback(activity, 3302));
                    return;
                } else {
                    activity.crankPulseWidth = activity.pulseField.readNumber(0, response);
                    activity.pulseLoaded = true;
                    // The slider works in tenths of the pulse width, clamped to 0..250; for
                    // example 3.46 rounds to 35, while 30.0 gives 300 and is clamped to 250.
                    int pw = (int) Math.round(activity.crankPulseWidth * 10.0);
                    activity.pulseSliderPos = CrankActivity.clamp(pw, 0, 250);
                    activity.updatePulseViews();
                    activity.applyLinkState(EcuConnection.current);
                    return;
                }
            default:
                CrankActivity activity2 = this.activity;
                if (response == null) {
                    activity2.tableStatus.setText(TuneUtil.getStringOrFallback(activity2, 3266));
                    return;
                } else {
                    for (int i = 0; i < 10; i++) {
                        // Each of the ten bins is decoded from raw axis bits, in metric units
                        // unless imperial is set.
                        activity2.coolantBins[i] = ChannelRegistry2.decodeTemperature((int) activity2.coolantAxis.readBits(i, response), !CrankActivity.isImperial());
                    }
                    activity2.tableStatus.setText(TuneUtil.getStringOrFallback(activity2, 3267));
                    CrankTableCallback firstCallback = new CrankTableCallback(this, 0);
                    CrankTableCallback secondCallback = new CrankTableCallback(this, 1);
                    // The settings request is queued only after all ten bins are decoded and the
                    // status text is updated.
                    activity2.ecu.enqueue(new CrankingSettingsHolder(5, activity2, secondCallback, firstCallback, false));
                    return;
                }
        }
    }

    @Override
    public void onData(byte[] data, long elapsedMs) {
        double coolant = ChannelRegistry2.getValue("coolant", data, !CrankActivity.isImperial());
        double rpm = ChannelRegistry2.getValue("rpm", data, !CrankActivity.isImperial());
        CrankActivity activity = this.activity;
        activity.rpm = rpm;
        TextView textView = activity.liveText;
        StringBuilder append = new StringBuilder().append(TuneUtil.formatText(activity, 3270, activity.formatTemp(coolant)));
        double d = activity.rpm;
        // The rpm part is appended only above 50 rpm, so at or below that the line shows coolant
        // alone.
        textView.setText(append.append(d > 50.0d ? TuneUtil.formatText(activity, 3271, DashForgeUtils.formatFixed(d, 0)) : "").toString());
        if (activity.followLive) {
            int best = 0;
            double bestDiff = Double.MAX_VALUE;
            // highlight the bin closest to the live coolant temperature
            for (int i = 0; i < 10; i++) {
                double diff = Math.abs(activity.coolantBins[i] - coolant);
                // Strict less-than keeps the first bin on a tie, so bins at 60 and 70 with coolant
                // at 65 select the 60 bin.
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = i;
                }
            }
            for (int i2 = 0; i2 < 10; i2++) {
                // The nearest bin gets the highlight color, and the other rows alternate their
                // color by even or odd index.
                activity.binRows[i2].setBackgroundColor(i2 == best ? -12965376 : i2 % 2 == 0 ? -15394788 : -15789546);
            }
            // selectBin runs only when the nearest bin changes, not on every data frame.
            if (best != activity.activeBin) {
                activity.activeBin = best;
                activity.selectBin(best, false);
            }
        }
    }

    @Override
    public void onEnd() {
        // NaN marks rpm as unknown once the live stream ends.
        activity.rpm = Double.NaN;
    }
}
