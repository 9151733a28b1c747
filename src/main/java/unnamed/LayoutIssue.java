package unnamed;

/**
 * Why an axis or table layout edit was refused: the setting is missing, an axis or view scale
 * can't be inverted, the scale's sign or the limits are unknown, the ECU owns the value, the
 * table spans more than one page, the layout doesn't match, the table's shape doesn't, or the edit
 * overlaps another setting. LayoutIssueSwitchMap gives each a fixed case number.
 */
public enum LayoutIssue {
    MISSING,
    AXIS_SCALE,
    VIEW_SCALE,
    SCALE_SIGN,
    LIMITS_UNKNOWN,
    ECU_OWNED,
    ONE_PAGE,
    LAYOUT,
    SHAPE,
    SETTING_OVERLAP
}
