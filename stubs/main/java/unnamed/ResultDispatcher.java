/*
 * Stand-in for the Play Billing library's wrapper of a call's listener (the library is not on
 * Maven Central): kind says what target is. The stand-in client k2 never makes one.
 */
package unnamed;

public final class ResultDispatcher {
    /** 9: target is a product details listener (MultiCallback); else a CallbackHub. */
    public final int kind;
    public final Object target;

    public ResultDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
