package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The values a tune-health probe reads: each setting decoded from the pages read, so that scale,
 * offset and limit formulas resolve against them, and the page checks the report makes.
 */
public final class ProbeValues implements ValueSource {
    public final Object config;
    public final HashMap settingsByName;
    public final Map pageSizes;
    public final Map pageData;
    public final OfflineResult tune;

    public ProbeValues(EcuConfig config, HashMap settingsByName, Map pageSizes, Map pageData, OfflineResult tune) {
        this.config = config;
        this.settingsByName = settingsByName;
        this.pageSizes = pageSizes;
        this.pageData = pageData;
        this.tune = tune;
    }

    /** A page that the tune file was saved without. */
    public final boolean isUnsavedPage(int page) {
        return tune != null && tune.findPage(EcuConfig.pageCode((EcuConfig) config, page)) == null;
    }

    /** Appends the pages' codes, " 0x1, 0x2". */
    public final void appendNames(StringBuilder sb, List pages) {
        for (int i = 0; i < pages.size(); i++) {
            sb.append(i == 0 ? " 0x" : ", 0x")
                    .append(Integer.toHexString(EcuConfig.pageCode((EcuConfig) config, (Integer) pages.get(i)) & 0xFF));
        }
    }

    /** Null when the setting's page was read and the setting fits the page's declared size. */
    public final String checkPlacement(PacketField p, String role) {
        if (pageData.get(p.unusedInt) == null) {
            return role + " '" + p.name + "' on a page that was not read";
        }
        Object size = pageSizes == null ? null : pageSizes.get(p.unusedInt);
        int items = "array".equals(p.unit) ? ConfigValues.clampedCount(p.category) : 1;
        if (p.byteOffset < 0 || (size instanceof Integer && p.byteOffset + items * ConfigValues.sizeOfDataType(p.encoding) > (Integer) size)) {
            return role + " '" + p.name + "' lies outside its page";
        }
        return null;
    }

    /** Null when the setting's limits resolve. */
    public final String checkBounds(PacketField p, String role) {
        return p.boundsValid(this) ? null : role + " '" + p.name + "' limits unresolved";
    }

    /** The names that the expression asks for and that have no value here. */
    public final ArrayList unresolvedScaleNames(Expression expr) {
        final ArrayList names = new ArrayList();
        expr.evalNumber(new ValueSource() {
            @Override
            public double getDouble(String key) {
                double v = ProbeValues.this.getDouble(key);
                if (Double.isNaN(v) && !names.contains(key)) names.add(key);
                return v;
            }

            @Override
            public double[] getDoubles(String key) {
                return ProbeValues.this.getDoubles(key);
            }

            @Override
            public String[] getStrings(String path) {
                return ProbeValues.this.getStrings(path);
            }
        });
        return names;
    }

    @Override
    public double getDouble(String key) {
        PacketField p = (PacketField) settingsByName.get(key);
        byte[] pd = p == null ? null : (byte[]) pageData.get(p.unusedInt);
        int size = p == null ? 0 : ConfigValues.sizeOfDataType(p.encoding);
        if (pd == null || p.byteOffset < 0 || p.byteOffset + size > pd.length) {
            return Double.NaN;
        }
        // Only fixed scales: a formula over other settings is not followed from here.
        return p.decode(ConfigValues.readPackedValue(pd, p.byteOffset, p.encoding));
    }

    @Override
    public double[] getDoubles(String key) {
        return null;
    }

    @Override
    public String[] getStrings(String path) {
        PacketField p = (PacketField) settingsByName.get(path);
        return p == null ? null : p.enumLabels;
    }
}
