/*
 * Immutable wrapper around one ToastMessenger reference set at construction.
 */
package unnamed;

public final class ValueHolder {
    public final ToastMessenger value;
    public ValueHolder(ToastMessenger value) { this.value = value; }
}
