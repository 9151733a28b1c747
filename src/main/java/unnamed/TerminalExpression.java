package unnamed;

public final class TerminalExpression implements Expression {
    public final int kind;
    public final Object value;

    public TerminalExpression(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    // Kind 0 holds a ready value; any other kind holds an identifier looked up in the context.
    @Override // unnamed.Expression
    public final NumberValue create(EvalContext context) {
        int kind = this.kind;
        Object value = this.value;
        switch (kind) {
            case 0:
                return (NumberValue) value;
            default:
                String identifier = (String) value;
                double number = context.getDouble(identifier);
                if (!Double.isNaN(number)) {
                    return new NumberValue(number);
                }
                throw new EvalException("unknown identifier: ".concat(identifier));
        }
    }
}
