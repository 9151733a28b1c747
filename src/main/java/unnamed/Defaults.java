/*
 * Holds one int constant, NONE, set to 0 in the static initializer.
 */
package unnamed;

import java.util.HashMap;

public abstract class Defaults {
    public static final int NONE;

    static {
        NONE = 0;
        new HashMap<>();
        new HashMap<>();
    }
}
