/*
 * Abstract Android service base; NONE holds the constant zero.
 */
package unnamed;

import android.app.Service;

public abstract class BaseService extends Service {

    public static final int NONE;

    static {
        NONE = 0;
    }

    public BaseService() {
    }
	
}
