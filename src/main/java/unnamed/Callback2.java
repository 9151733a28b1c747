/*
 * Single-method callback that hands one untyped value to its receiver.
 */
package unnamed;

public interface Callback2 {
    void accept(Object p);
}
