package unnamed;

/**
 * A setting that VE auto-tune switches while it runs (closed-loop EGO off, long-term trim off):
 * its key, what the screen calls it, the tune's own name for it, the option it is switched to, the
 * setting and that option's index. paramA to paramC are the label, the setting's name and the
 * option, as message 229 shows them.
 */
public final class SwitchOption {
    public final String key;
    public final String label;
    public final String settingLabel;
    public final String optionName;
    public final TableSetting setting;
    public final int expectedValue;
    public final int expected;
    public final String paramA;
    public final String paramB;
    public final String paramC;

    public SwitchOption(String key, String label, String settingLabel, String optionName, TableSetting setting, int expectedValue) {
        this.key = key;
        this.label = this.paramA = label;
        this.settingLabel = this.paramB = settingLabel;
        this.optionName = this.paramC = optionName;
        this.setting = setting;
        this.expectedValue = this.expected = expectedValue;
    }
}
