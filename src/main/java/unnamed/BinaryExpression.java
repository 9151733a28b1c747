/*
 * Evaluates one node of an expression tree against a ValueSource. It either applies an operator to
 * its two child expressions or reads an element from a named array of doubles. Children are
 * evaluated left first, and their results are turned into numbers or truth values through
 * Expression's helpers. Bad input raises TuneException: an unknown array, an index out of range,
 * or a division or modulo by zero.
 */
package unnamed;

/**
 * Binary operator node of an expression, or a lookup into a named array.
 */
public final class BinaryExpression implements RequestFactory {
    public final int op; // operator 0..17; any other code indexes the array named by right
    public final RequestFactory left;
    public final Object right; // RequestFactory, or String name for the array case

    public BinaryExpression(RequestFactory left, RequestFactory right, int op) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    /**
     * Storing op 18 makes create take the array branch, with left as the index expression and
     * right as the array name.
     */
    public BinaryExpression(String name, RequestFactory index) {
        op = 18;
        right = name;
        left = index;
    }

    @Override
    public OptionalDoubleValue create(ValueSource ctx) {
        // Every code outside 0..17 is treated as an array lookup. The index is rounded to the
        // nearest whole number, so 2.5 reads element 3 and -0.4 reads element 0.
        if (op < 0 || op > 17) {
            String name = (String) right;
            double[] arr = ctx.getDoubles(name);
            if (arr == null) throw new TuneException("unknown array: ".concat(name));
            int i = (int) Math.round(Expression.toNumber(left.create(ctx)));
            if (i < 0 || i >= arr.length) throw new TuneException(name + "[" + i + "] out of range");
            return new OptionalDoubleValue(arr[i]);
        }
        // Ops 10 and 11 are logical OR and AND. Java's short-circuit operators skip the right
        // child when the left child already decides the result.
        if (op == 10) return Expression.fromBool(Expression.isTruthy(left.create(ctx)) || Expression.isTruthy(((RequestFactory) right).create(ctx)));
        if (op == 11) return Expression.fromBool(Expression.isTruthy(left.create(ctx)) && Expression.isTruthy(((RequestFactory) right).create(ctx)));
        // All remaining ops need both children as numbers, and they are evaluated in this order:
        // left, then right.
        double a = Expression.toNumber(left.create(ctx));
        double b = Expression.toNumber(((RequestFactory) right).create(ctx));
        switch (op) {
            case 0:  return Expression.fromBool(a >= b);
            case 1:  return Expression.fromBool(a < b);
            case 2:  return Expression.fromBool(a > b);
            // Shifts truncate both operands to long first, so 5.9 << 1.2 becomes 5 << 1 = 10.
            case 3:  return new OptionalDoubleValue((long) a << (long) b);
            case 4:  return new OptionalDoubleValue((long) a >> (long) b);
            case 5:  return new OptionalDoubleValue(a + b);
            case 6:  return new OptionalDoubleValue(a - b);
            case 7:  return new OptionalDoubleValue(a * b);
            case 8:  {
                // A zero divisor is rejected here rather than producing an infinity or NaN.
                if (b == 0) throw new TuneException("divide by zero");
                return new OptionalDoubleValue(a / b);
            }
            case 9:  {
                if (b == 0) throw new TuneException("mod by zero");
                return new OptionalDoubleValue(a % b);
            }
            // Bitwise ops also truncate to long, so 6.7 | 1 gives 7.
            case 12: return new OptionalDoubleValue((long) a | (long) b);
            case 13: return new OptionalDoubleValue((long) a ^ (long) b);
            case 14: return new OptionalDoubleValue((long) a & (long) b);
            case 15: return Expression.fromBool(a == b);
            case 16: return Expression.fromBool(a != b);
            // Only op 17 can reach default, because every other code in 0..17 returned earlier.
            default: return Expression.fromBool(a <= b); // op 17
        }
    }
}
