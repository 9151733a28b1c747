/*
 * Stand-in for Google Play's billing service interface (the Play Billing library is not on Maven
 * Central): the calls that SessionProxy makes over Binder. No such service runs here; the
 * stand-in client k2 never binds one.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface SessionService extends IInterface {
    int queryStatus(int apiVersion, String packageName, String type) throws RemoteException;

    int sendWithExtras(int apiVersion, String packageName, String type, Bundle extras) throws RemoteException;

    Bundle fetchBundle(String packageName, String type, Bundle extras) throws RemoteException;

    Bundle requestBundle(String packageName, String type, String token) throws RemoteException;

    Bundle sendBundleWithId(int apiVersion, String packageName, String sku, String type, Bundle extras) throws RemoteException;

    Bundle fetchResult(String packageName, String type, String token) throws RemoteException;

    Bundle submitBundle(int apiVersion, String packageName, String type, String token, Bundle extras) throws RemoteException;

    Bundle exchangeBundles(int apiVersion, String packageName, String type, Bundle skus, Bundle extras) throws RemoteException;

    void registerListener(String packageName, Bundle extras, SessionListener listener) throws RemoteException;

    void requestCallback(String packageName, Bundle extras, SessionCallback callback) throws RemoteException;
}
