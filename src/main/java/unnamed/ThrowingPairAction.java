/*
 * A DataSource whose accept calls getClass on the value and then always throws ClassCastException.
 */
package unnamed;

public final class ThrowingPairAction implements DataSource {
    public static final ThrowingPairAction INSTANCE = new ThrowingPairAction();

    static {
        FieldDescriptor2.ofName("clientMetrics");
    }

    @Override
    public final void accept(final Object value, final Object target) {
        value.getClass();
        throw new ClassCastException();
    }
}
