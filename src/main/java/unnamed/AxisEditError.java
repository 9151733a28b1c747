package unnamed;

/**
 * Why a table's axis, or a table probe's layout, can't be edited as asked: the axis is missing,
 * scaled in a way that can't be inverted (AXIS_SCALE, VIEW_SCALE, SCALE_SIGN), has unknown limits,
 * lies on a page the ECU owns, spans more than one page, doesn't fit the layout, overlaps a
 * setting, or has another shape than the cells that share it.
 */
public enum AxisEditError {
    MISSING,
    AXIS_SCALE,
    VIEW_SCALE,
    SCALE_SIGN,
    LIMITS_UNKNOWN,
    ECU_OWNED,
    ONE_PAGE,
    LAYOUT,
    SETTING_OVERLAP,
    SHAPE
}
