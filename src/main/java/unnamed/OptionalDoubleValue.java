/*
 * Holds a double or marks it absent; an absent instance carries NaN as its value.
 */
package unnamed;

public final class OptionalDoubleValue {
    public final double value;
    public final boolean absent;

    public OptionalDoubleValue() {
        this.value = Double.NaN;
        this.absent = true;
    }

    public OptionalDoubleValue(double value) {
        this.value = value;
        this.absent = false;
    }
}
