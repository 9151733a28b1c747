/*
 * Holds one public constant, DEFAULT_METHOD, which the static initializer sets to zero.
 */
package unnamed;

public abstract class BaseDefaults extends RemoteStub implements AppUpdateService {

    public static final int DEFAULT_METHOD;

    static {
        DEFAULT_METHOD = 0;
    }

}
