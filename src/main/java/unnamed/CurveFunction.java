package unnamed;

import android.content.Context;

/**
 * How a curve's axis values show: the field's own units converted to the user's units, then
 * multiplied by the divisor. BinEncodeTask divides typed values by the divisor and converts back.
 */
public final class CurveFunction {
    public final Context context;
    public final PacketField field;
    public final double divisor;
    public final boolean prefersFahrenheit;

    public CurveFunction(Context context, PacketField field, double divisor, boolean prefersFahrenheit) {
        this.context = context;
        this.field = field;
        this.divisor = divisor;
        this.prefersFahrenheit = prefersFahrenheit;
    }

    /** A value in the field's own units as it shows. */
    public final double toDisplay(double value) {
        return UnitConverter.toDisplay(this.context, this.field, value, this.prefersFahrenheit) * this.divisor;
    }
}
