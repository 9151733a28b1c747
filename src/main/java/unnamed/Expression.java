/*
 * Holds a parsed expression tree and evaluates it against a ValueSource, with static helpers that
 * convert between boolean and numeric results. parseCached puts a shared map in front of parse.
 * The map is synchronized on itself, remembers failed parses as the EMPTY sentinel, and is wiped
 * once it holds 4096 entries.
 */
package unnamed;

import java.util.HashMap;

public final class Expression {
    public static final HashMap cache = new HashMap();
    public static final Expression EMPTY = new Expression(null);
    public final RequestFactory root;

    public Expression(RequestFactory requestFactory) {
        this.root = requestFactory;
    }

    /**
     * An absent result or any exception during evaluation yields NaN instead of propagating, so
     * callers must test the result with Double.isNaN.
     */
    public double evalNumber(ValueSource valueSource) {
        try {
            OptionalDoubleValue result = this.root.create(valueSource);
            if (!result.absent) {
                return result.value;
            }
        } catch (Throwable ignored) {
        }
        return Double.NaN;
    }

    /**
     * Zero is false and any other number is true; an absent value throws from toNumber, and NaN
     * throws here.
     */
    public static boolean isTruthy(OptionalDoubleValue optionalDoubleValue) {
        double number = toNumber(optionalDoubleValue);
        if (!Double.isNaN(number)) {
            return number != 0.0d;
        }
        throw new TuneException("NaN in boolean context");
    }

    public static OptionalDoubleValue fromBool(boolean value) {
        return new OptionalDoubleValue(value ? 1.0d : 0.0d);
    }

    public static double toNumber(OptionalDoubleValue optionalDoubleValue) {
        if (optionalDoubleValue.absent) {
            throw new TuneException("expected number, got string");
        }
        return optionalDoubleValue.value;
    }

    public static Expression parseCached(String str) {
        Expression stored;
        if (str == null) {
            return null;
        }
        synchronized (cache) {
            Expression expression = (Expression) cache.get(str);
            if (expression == null) {
                expression = parse(str);
                // When 4096 strings are already cached, the whole map is dropped before the new
                // one is added, so the cache never holds more than 4096 entries.
                if (cache.size() >= 4096) {
                    cache.clear();
                }
                HashMap map = cache;
                // Failed parses are cached as EMPTY so they are not retried
                if (expression == null) {
                    stored = EMPTY;
                } else {
                    stored = expression;
                }
                map.put(str, stored);
            }
            if (expression == EMPTY) {
                return null;
            }
            return expression;
        }
    }

    public static Expression parse(String str) {
        if (str == null) {
            return null;
        }
        String trimmed = str.trim();
        // One outer pair of braces is removed, so "{ rpm > 3000 }" parses as "rpm > 3000"; blank
        // text, with or without braces, gives null.
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
        }
        if (trimmed.isEmpty()) {
            return null;
        }
        try {
            ExpressionParser expressionParser = new ExpressionParser();
            expressionParser.source = trimmed;
            expressionParser.position = 0;
            RequestFactory root = expressionParser.parseExpression();
            expressionParser.skipWhitespace();
            // Text left over after a complete expression, such as "1 2", counts as a failure and,
            // like any parser exception, makes parse return null.
            if (expressionParser.position < trimmed.length()) {
                throw new TuneException("trailing input at " + expressionParser.position);
            }
            return new Expression(root);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
