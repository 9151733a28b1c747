/*
 * Callback for reading and writing the algorithm setting on EgoActivity, in two stages that chain.
 * Mode 0 receives the current cell bytes and, if present, writes the requested option index and
 * registers a mode-1 callback for the write result. Mode 1 decodes the resulting index, refreshes
 * the UI and reports whether the device now holds the requested option. A null byte array ends
 * either stage with an error status.
 */
package unnamed;

import cc.mibevo.dashforge.EgoActivity;

public final class EgoStatusCallback implements ByteConsumer {
    public final int mode;
    public final EgoActivity activity;
    public final int value;

    /**
     * The requested index comes before the mode here, the reverse of the field order.
     */
    public EgoStatusCallback(EgoActivity egoActivity, int i, int i2) {
        this.mode = i2;
        this.activity = egoActivity;
        this.value = i;
    }

    @Override
    public final void accept(byte[] bArr) {
        int i = this.mode;
        EgoActivity egoActivity = this.activity;
        int i2 = this.value;
        switch (i) {
            case 0:
                // On a failed read the selection is cleared to -1 before refreshing, so the UI
                // shows no option as chosen.
                if (bArr == null) {
                    egoActivity.selectedIndex = -1;
                    egoActivity.refreshUi();
                    egoActivity.statusLabel.setTextColor(-34190);
                    egoActivity.statusLabel.setText(TuneUtil.getStringOrFallback(egoActivity, 3363));
                    return;
                }
                TableSetting cs = egoActivity.algorithmSetting;
                // writeValue encodes the requested index into the read bytes, and the new callback
                // keeps the same index in mode 1 so the written result can be checked against it.
                cs.writeCellAsync(egoActivity, 0, cs.writeValue(i2, bArr), new EgoStatusCallback(egoActivity, i2, 1));
                return;
            default:
                if (bArr == null) {
                    egoActivity.statusLabel.setTextColor(-34190);
                    egoActivity.statusLabel.setText(TuneUtil.getStringOrFallback(egoActivity, 3364));
                    egoActivity.showHint(TuneUtil.getStringOrFallback(egoActivity, 3116));
                    return;
                }
                // The selection is taken from the returned bytes rather than assumed from the
                // request, so a write the device ignored shows up as a mismatch.
                egoActivity.selectedIndex = egoActivity.algorithmSetting.readValue(bArr);
                egoActivity.refreshUi();
                // A mismatch falls through to the status below, which names the option actually
                // found and uses the same colour as the two null-result paths.
                if (egoActivity.selectedIndex == i2) {
                    egoActivity.statusLabel.setTextColor(-8336444);
                    // The no-correction option gets its own message; any other match names the
                    // option's label.
                    egoActivity.statusLabel.setText(i2 == egoActivity.noCorrectionIndex
                            ? TuneUtil.getStringOrFallback(egoActivity, 3365)
                            : TuneUtil.formatText(egoActivity, 3366, egoActivity.algorithmSetting.optionLabel(i2)));
                    egoActivity.showHint(TuneUtil.formatText(egoActivity, 3367,
                            egoActivity.algorithmSetting.optionLabel(i2)));
                    return;
                }
                egoActivity.statusLabel.setTextColor(-34190);
                egoActivity.statusLabel.setText(TuneUtil.formatText(egoActivity, 3368,
                        egoActivity.algorithmSetting.optionLabel(egoActivity.selectedIndex)));
        }
    }

}
