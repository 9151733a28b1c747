package unnamed;

/**
 * A number literal of an expression. kind 0 is a "0x" or "0b" literal, kind 1 a decimal one;
 * both evaluate to the value read.
 */
public final class NumberNode implements RequestFactory {
    public final double value;
    public final int kind;

    public NumberNode(double value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override // unnamed.RequestFactory
    public OptionalDoubleValue create(ValueSource source) {
        return new OptionalDoubleValue(value);
    }
}
