/*
 * Stand-in for the Play Billing library's client builder, under the name the minified library
 * gives it (the library is not on Maven Central). It builds the unpaid stand-in client k2.
 */
package unnamed;

import android.content.Context;

public final class i2 {
    private final Context context;
    /** The purchases listener (handed to the client), the request queue and the pending-purchases switch. */
    public Object a;
    public Object c;
    public boolean d;

    public i2(Context context) {
        this.context = context;
    }

    public k2 a() {
        return new k2(context, a);
    }
}
