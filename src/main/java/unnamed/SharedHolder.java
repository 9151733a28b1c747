/*
 * Exposes one SharedState, created at class initialization, through a static final field.
 */
package unnamed;

public abstract class SharedHolder {
    public static final SharedState sharedInstance = new SharedState();
}
