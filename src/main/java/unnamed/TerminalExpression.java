/*
 * Gives RequestFactory a leaf value: either an OptionalDoubleValue held as is or an identifier
 * whose double is looked up in the supplied ValueSource.
 */
package unnamed;

public final class TerminalExpression implements RequestFactory {
    public final int kind;
    public final Object value;

    public TerminalExpression(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    // Kind 0 holds a ready value; any other kind holds an identifier looked up in the context.
    @Override // unnamed.RequestFactory
    public final OptionalDoubleValue create(ValueSource context) {
        int kind = this.kind;
        Object value = this.value;
        switch (kind) {
            case 0:
                // With kind 0 the value must be an OptionalDoubleValue, or the cast throws.
                return (OptionalDoubleValue) value;
            default:
                String identifier = (String) value;
                double number = context.getDouble(identifier);
                // NaN serves as the not-found signal, so an identifier whose value is NaN is
                // reported as unknown too.
                if (!Double.isNaN(number)) {
                    return new OptionalDoubleValue(number);
                }
                throw new TuneException("unknown identifier: ".concat(identifier));
        }
    }
}
