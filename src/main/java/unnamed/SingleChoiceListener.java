package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.SettingsViewerActivity;

import java.util.ArrayList;

/**
 * A bit-field setting's option list in the settings viewer: the picked option is written into the
 * field's bits of the page, the other bits kept as read. indices holds each list row's real option
 * value.
 */
public final class SingleChoiceListener implements DialogInterface.OnClickListener {
    public final SettingsViewerActivity viewer;
    public final ArrayList<Integer> indices;
    public final byte[] rawPage;
    public final PacketField field;
    public final int maxValue;
    public final ArrayList<String> labels;
    public final String title;

    public SingleChoiceListener(SettingsViewerActivity viewer, ArrayList<Integer> indices, byte[] rawPage, PacketField field, int maxValue, ArrayList<String> labels, String title) {
        this.viewer = viewer;
        this.indices = indices;
        this.rawPage = rawPage;
        this.field = field;
        this.maxValue = maxValue;
        this.labels = labels;
        this.title = title;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which < 0 || which >= this.indices.size()) {
            return;
        }
        int value = this.indices.get(which).intValue();
        if (value > this.maxValue) {
            return;
        }
        PacketField f = this.field;
        long bits = ConfigValues.readPackedValue(this.rawPage, f.byteOffset, f.encoding);
        long mask = f.mask();
        byte[] packed = f.toBytes(((mask & value) << f.bitShift) | (bits & ~(mask << f.bitShift)));
        SettingsViewerActivity.writeValue(this.viewer, f, f.byteOffset, packed, this.labels.get(which), this.title);
    }
}
