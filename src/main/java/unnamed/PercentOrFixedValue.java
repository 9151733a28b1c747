/*
 * Value formula that returns either its stored value unchanged or that value taken as a percentage
 * of the base, depending on type.
 */
package unnamed;

public final class PercentOrFixedValue implements ValueFormula
{
    public double value;
    public final int type;

    public PercentOrFixedValue(final double value,
                               final int    type)
    {
        this.type  = type;
        this.value = value;
    }

    public PercentOrFixedValue()
    {
        this.type = 0;
    }

    @Override
    public double evaluate(final int x,
                           final int y,
                           final double base)
    {
        double result = this.value;

        // Type 1 scales the base, e.g. base 200 and value 15 give 30.0; every other type,
        // including the default 0, ignores x, y and base.
        switch (this.type)
        {
            // Percentage of base
            case 1:

                result = base * value / 100.0;

                break;

            // Fixed value
            default:

                break;
        }

        return result;
    }
}
