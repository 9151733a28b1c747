package unnamed;

import java.util.ArrayList;

/**
 * kind 0: the ternary "cond ? a : b". kind 1: a call "name(args)"; each argument is either an
 * expression (args) or a bare name (names), as ExpressionParser.parseUnary builds them.
 * The functions are the two that expressions name: arrayValue(array, index) reads one element of
 * a named array, bitStringValue(list, index) picks a text from a named list (a string, so no
 * number).
 */
public final class FunctionNode implements RequestFactory {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public FunctionNode(RequestFactory condition, RequestFactory whenTrue, RequestFactory whenFalse, int kind) {
        this.kind = kind;
        this.first = condition;
        this.second = whenTrue;
        this.third = whenFalse;
    }

    public FunctionNode(String name, ArrayList args, ArrayList names, int kind) {
        this.kind = kind;
        this.first = name;
        this.second = args;
        this.third = names;
    }

    @Override // unnamed.RequestFactory
    public OptionalDoubleValue create(ValueSource source) {
        if (kind == 0) {
            // Only the chosen branch is evaluated.
            return Expression.isTruthy(((RequestFactory) first).create(source))
                    ? ((RequestFactory) second).create(source) : ((RequestFactory) third).create(source);
        }
        String name = (String) first;
        ArrayList args = (ArrayList) second;
        ArrayList names = (ArrayList) third;
        if (("arrayValue".equals(name) || "bitStringValue".equals(name)) && args.size() == 2) {
            String list = (String) names.get(0);
            if (list == null) throw new TuneException(name + ": expected a name");
            // "array.name" and "name" both address the array called name.
            String key = list.startsWith("array.") ? list.substring(6) : list;
            int i = (int) Math.round(Expression.toNumber(ExpressionParser.evaluateArgument(args, names, 1, source)));
            if ("arrayValue".equals(name)) {
                double[] values = source.getDoubles(list);
                if (values == null) values = source.getDoubles(key);
                if (values == null) throw new TuneException("unknown array: ".concat(list));
                if (i < 0 || i >= values.length) throw new TuneException(list + "[" + i + "] out of range");
                return new OptionalDoubleValue(values[i]);
            }
            String[] texts = source.getStrings(list);
            if (texts == null) texts = source.getStrings(key);
            if (texts == null) throw new TuneException("unknown list: ".concat(list));
            if (i < 0 || i >= texts.length) throw new TuneException(list + "[" + i + "] out of range");
            return new OptionalDoubleValue();
        }
        throw new TuneException("unknown function: ".concat(name));
    }
}
