/*
 * Hands a remote IBinder and descriptor to BinderBase as RemoteService.
 */
package unnamed;

import android.os.IBinder;

public final class RemoteServiceProxy extends BinderBase implements RemoteService {
    public RemoteServiceProxy(IBinder remote, String descriptor) { super(remote, descriptor); }
}
