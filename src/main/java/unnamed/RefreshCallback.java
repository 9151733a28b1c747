package unnamed;

import cc.mibevo.dashforge.SettingsViewerActivity;

/**
 * The settings viewer's values as seen by its show/enable conditions: a name reads the setting of
 * that name from the pages read for the open group (NaN while unread). A new link value redraws
 * the open group.
 */
public final class RefreshCallback implements ValueSource, ValueListener {
    public final SettingsViewerActivity activity;

    public RefreshCallback(SettingsViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public double getDouble(String key) {
        PacketField field = activity.fieldsByName.get(key);
        byte[] page = field == null ? null : activity.rawValues.get(field.unusedInt);
        if (page == null) {
            return Double.NaN;
        }
        if ("bits".equals(field.unit)) {
            int bits = field.readRaw(page);
            return bits < 0 ? Double.NaN : bits;
        }
        if (field.byteOffset + ConfigValues.sizeOfDataType(field.encoding) > page.length) {
            return Double.NaN;
        }
        return field.decode(ConfigValues.readPackedValue(page, field.byteOffset, field.encoding));
    }

    /** Array settings aren't read for conditions. */
    @Override
    public double[] getDoubles(String key) {
        return null;
    }

    @Override
    public String[] getStrings(String key) {
        PacketField field = activity.fieldsByName.get(key);
        return field == null ? null : field.enumLabels;
    }

    @Override
    public void onValue(double value) {
        activity.renderGroupRows();
    }
}
