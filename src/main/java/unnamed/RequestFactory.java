/*
 * Single method that makes an OptionalDoubleValue from a ValueSource.
 */
package unnamed;

public interface RequestFactory {
   OptionalDoubleValue create(ValueSource source);
}
