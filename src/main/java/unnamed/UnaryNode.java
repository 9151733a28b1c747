/*
 * Evaluates the operand for the given source and then applies the operator: op 1 turns the
 * operand's truthiness into its boolean opposite, and any other op returns the operand's numeric
 * value negated.
 */
package unnamed;

/**
 * A prefix operator of an expression: op 0 is '-', op 1 is '!'.
 */
public final class UnaryNode implements RequestFactory {
    public final RequestFactory operand;
    public final int op;

    public UnaryNode(RequestFactory operand, int op) {
        this.operand = operand;
        this.op = op;
    }

    @Override // unnamed.RequestFactory
    public OptionalDoubleValue create(ValueSource source) {
        if (op == 1) return Expression.fromBool(!Expression.isTruthy(operand.create(source)));
        return new OptionalDoubleValue(-Expression.toNumber(operand.create(source)));
    }
}
